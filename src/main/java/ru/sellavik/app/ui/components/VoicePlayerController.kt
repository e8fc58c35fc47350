/*
 * Plays voice clips through one shared ExoPlayer and exposes Compose state that the UI reads:
 * active clip, playing flag, position, duration and speed. togglePlay loads a new clip or pauses
 * and resumes the current one, and seekRatio turns a fraction into milliseconds. The listener
 * keeps only the playing flag and the duration in step, so the UI must poll refreshProgress to
 * move the position. release must come last, and VoicePlayerDisposable calls it.
 */
package ru.sellavik.app.ui.components

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class VoicePlayerController(context: Context) {
    private val player = ExoPlayer.Builder(context.applicationContext).build()

    /**
     * Null means no clip is loaded; togglePlay and seekRatio compare against it to choose between
     * loading a clip and acting on the current one.
     */
    var activeUrl by mutableStateOf<String?>(null)
        private set

    var isPlaying by mutableStateOf(false)
        private set

    /**
     * Changes only on seek, stop, end of playback or refreshProgress, never continuously by
     * itself.
     */
    var positionMs by mutableLongStateOf(0L)
        private set

    /**
     * Zero means the length is unknown; it is kept as a fallback while the player reports no
     * duration.
     */
    var durationMs by mutableLongStateOf(0L)
        private set

    /**
     * Kept across clips and applied again on each load and resume.
     */
    var speed by mutableFloatStateOf(1f)
        private set

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(playing: Boolean) {
            isPlaying = playing
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    // The player reports a non-positive value while the length is unknown, so only
                    // a real length is stored.
                    if (player.duration > 0) durationMs = player.duration
                }
                // Rewind to the start once playback finishes
                Player.STATE_ENDED -> {
                    isPlaying = false
                    positionMs = 0L
                    // Seeking and then pausing leaves the clip at its start without playing it
                    // again, so the next togglePlay starts it over.
                    player.seekTo(0L)
                    player.pause()
                }
                else -> Unit
            }
        }
    }

    init {
        player.addListener(listener)
    }

    fun togglePlay(url: String) {
        // A different clip resets position and duration, then loads and starts it at once with the
        // current speed.
        if (activeUrl != url) {
            activeUrl = url
            positionMs = 0L
            durationMs = 0L
            player.setMediaItem(MediaItem.fromUri(url))
            player.setPlaybackParameters(PlaybackParameters(speed))
            player.prepare()
            player.play()
            return
        }
        // For the same clip, a tap pauses if it is playing and resumes otherwise.
        if (player.isPlaying) {
            player.pause()
        } else {
            // Resuming after the end restarts from zero rather than staying at the end.
            if (player.playbackState == Player.STATE_ENDED) {
                player.seekTo(0L)
            }
            player.setPlaybackParameters(PlaybackParameters(speed))
            player.play()
        }
    }

    fun seekRatio(url: String, ratio: Float) {
        // Out-of-range fractions are clamped, so 1.4 seeks to the end and -0.2 to the start.
        val clamped = ratio.coerceIn(0f, 1f)
        if (activeUrl != url) {
            // Seeking on a clip that is not active only starts that clip from zero, and the ratio
            // is dropped.
            togglePlay(url)
            return
        }
        // Fall back to the last known duration while the player has none yet
        val total = player.duration.takeIf { it > 0 } ?: durationMs
        // With no known length there is nothing to scale, so the seek is skipped.
        if (total <= 0) return
        // For example, a 60000 ms clip at 0.25 seeks to 15000 ms.
        val target = (total * clamped).toLong()
        player.seekTo(target)
        positionMs = target
    }

    fun cycleSpeed() {
        // The speed cycles 1 → 1.5 → 2 → 1, and any other value falls back to 1.
        speed = when (speed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        player.setPlaybackParameters(PlaybackParameters(speed))
    }

    /**
     * Pauses and clears the active clip but keeps the loaded media, so the next togglePlay, even
     * on the same URL, reloads it from the start.
     */
    fun stopAll() {
        player.pause()
        isPlaying = false
        positionMs = 0L
        activeUrl = null
    }

    fun refreshProgress() {
        // With no active clip there is nothing to show, so the state is left unchanged.
        if (activeUrl == null) return
        // Negative positions read as zero.
        positionMs = player.currentPosition.coerceAtLeast(0L)
        val d = player.duration.takeIf { it > 0 } ?: durationMs
        if (d > 0) durationMs = d
    }

    /**
     * The listener is removed before the player is released, and afterwards the controller must
     * not be used.
     */
    fun release() {
        player.removeListener(listener)
        player.release()
    }
}

/** One player for the screen, released when the screen leaves composition. */
@Composable
fun rememberVoicePlayerController(context: Context): VoicePlayerController {
    val controller = remember(context) { VoicePlayerController(context) }
    DisposableEffect(controller) { VoicePlayerDisposable(controller) }
    return controller
}
