package ru.sellavik.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal result that releases the shared voice player when its effect leaves composition.
 */
class VoicePlayerDisposable(private val controller: VoicePlayerController) : DisposableEffectResult {
    override fun dispose() {
        controller.release()
    }
}
