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
) : Function0<Unit> {
    override fun invoke() {
        val voicePlayer = voicePlayer
        voicePlayer.stopAll()
        val voiceRecorder = voiceRecorder
        voiceRecorder.cancel()
    }
}
