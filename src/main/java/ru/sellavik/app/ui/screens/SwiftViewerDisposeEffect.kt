/*
 * Releases the held ExoPlayer when the owning Compose disposable effect is disposed.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class SwiftViewerDisposeEffect(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }

}
