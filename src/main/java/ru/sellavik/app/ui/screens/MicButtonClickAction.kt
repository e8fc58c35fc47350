/*
 * Handles a microphone button tap by checking the RECORD_AUDIO runtime permission. If the
 * permission is granted, it stops any voice playback and starts recording, passing onShowMessage
 * to the recorder. If not, it asks for the permission through the supplied launcher, and nothing
 * is recorded on this tap.
 */
package ru.sellavik.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import ru.sellavik.app.ui.components.VoicePlayerController
import ru.sellavik.app.ui.components.VoiceRecorderController

private class MicButtonClickAction(
    private val context: Context,
    private val voicePlayer: VoicePlayerController,
    private val voiceRecorder: VoiceRecorderController,
    private val onShowMessage: (String) -> Unit,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        val hasMicPermission =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        if (hasMicPermission) {
            // Playback is stopped first so that it does not keep running during the recording.
            voicePlayer.stopAll()
            voiceRecorder.startRecording(onShowMessage)
        } else {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
