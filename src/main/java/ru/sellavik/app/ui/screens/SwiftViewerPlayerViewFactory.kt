/*
 * Builds the PlayerView for a Compose AndroidView, bound to the shared player, with its built-in
 * playback controls hidden.
 */
package ru.sellavik.app.ui.screens

import android.content.Context

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class SwiftViewerPlayerViewFactory(
    private val player: ExoPlayer,
) : (Context) -> PlayerView {
    override fun invoke(ctx: Context): PlayerView =
        PlayerView(ctx).apply {
            this.player = this@SwiftViewerPlayerViewFactory.player
            useController = false
        }

}
