/*
 * Wraps the recorder's cancel call as a no-argument callback for UI controls.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.VoiceRecorderController

internal class CancelRecordingAction(
    private val voiceRecorder: VoiceRecorderController,
) : () -> Unit {
    override fun invoke() {
        voiceRecorder.cancel()
    }
}
