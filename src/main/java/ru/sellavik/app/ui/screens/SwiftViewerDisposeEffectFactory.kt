/*
 * Serves as a DisposableEffect body that sets nothing up and only returns a result that releases
 * the player on disposal.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

internal class SwiftViewerDisposeEffectFactory(
    private val player: ExoPlayer,
) {
    operator fun invoke(scope: DisposableEffectScope): DisposableEffectResult = SwiftViewerDisposeEffect(player)

}
