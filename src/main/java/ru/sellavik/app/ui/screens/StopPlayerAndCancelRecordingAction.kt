/*
 * Gives one callback that stops all voice playback and then cancels the current recording, always
 * in that order, on the captured controllers.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.VoicePlayerController
import ru.sellavik.app.ui.components.VoiceRecorderController

internal class StopPlayerAndCancelRecordingAction(
    private val voicePlayer: VoicePlayerController,
    private val voiceRecorder: VoiceRecorderController,
) : () -> Unit {
    override fun invoke() {
        voicePlayer.stopAll()
        voiceRecorder.cancel()
    }
}
