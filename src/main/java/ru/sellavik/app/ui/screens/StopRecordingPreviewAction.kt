/*
 * Turns the recorder's stopToPreview call into a no-argument callback, so a control can end
 * recording without holding the controller.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.VoiceRecorderController

internal class StopRecordingPreviewAction(
    private val voiceRecorder: VoiceRecorderController,
) : () -> Unit {
    override fun invoke() {
        voiceRecorder.stopToPreview()
    }
}
