/*
 * Disposal result for a DisposableEffect that releases the voice recorder when it is disposed.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import ru.sellavik.app.ui.components.VoiceRecorderController

internal class VoiceRecorderDisposer(
    private val voiceRecorder: VoiceRecorderController
) : DisposableEffectResult {
    override fun dispose() = voiceRecorder.release()
}
