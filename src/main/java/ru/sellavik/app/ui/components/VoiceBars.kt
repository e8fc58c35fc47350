/*
 * The chat's voice controls: the bar shown while recording, the bar that previews a finished
 * recording before it is sent, and the bubble that plays a received or sent voice message. All of
 * them draw the clip as level bars; a tap on the bars of a clip seeks the shared player there.
 */
package ru.sellavik.app.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.sellavik.app.ui.theme.BrandBlue
import java.io.File

/** 75 s gives "1:15". */
private fun formatSeconds(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)

/** Level bars of a clip; bars before the played fraction are drawn solid. */
@Composable
private fun WaveBars(levels: List<Float>, color: Color, modifier: Modifier = Modifier, played: Float = 1f) {
    Row(modifier.height(28.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        levels.forEachIndexed { index, level ->
            val solid = index < played * levels.size
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(level.coerceIn(0.1f, 1f))
                    .background(if (solid) color else color.copy(alpha = 0.4f), RoundedCornerShape(2.dp))
            )
        }
    }
}

/** Plays or pauses one clip and seeks it by a tap on its bars; progress is polled while it plays. */
@Composable
private fun PlayableWave(url: String, levels: List<Float>, player: VoicePlayerController, color: Color, modifier: Modifier) {
    val isActive = player.activeUrl == url
    val isPlaying = isActive && player.isPlaying
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            player.refreshProgress()
            delay(200)
        }
    }
    IconButton(onClick = { player.togglePlay(url) }) {
        Icon(
            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying) "Пауза" else "Воспроизвести",
            tint = color,
        )
    }
    val waveWidthPx = remember { mutableFloatStateOf(1f) }
    val played = if (isActive && player.durationMs > 0) player.positionMs.toFloat() / player.durationMs else 0f
    WaveBars(
        levels,
        color,
        modifier
            .onSizeChanged { waveWidthPx.floatValue = it.width.toFloat().coerceAtLeast(1f) }
            .pointerInput(url) { detectTapGestures(onTap = VoiceWaveSeekAction(player, url, waveWidthPx)) },
        played,
    )
    // The speed switch shows only for the clip that is loaded.
    if (isActive) {
        Text(
            text = "${player.speed.toString().removeSuffix(".0")}x",
            color = color,
            fontSize = 12.sp,
            modifier = Modifier.clickable { player.cycleSpeed() }.padding(horizontal = 6.dp),
        )
    }
}

@Composable
fun VoiceRecordingBar(
    elapsedSec: Long,
    levels: List<Float>,
    isSending: Boolean,
    onCancel: () -> Unit,
    onStop: () -> Unit,
    onSend: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onCancel, enabled = !isSending) {
            Icon(Icons.Outlined.Delete, contentDescription = "Отменить запись")
        }
        Text(formatSeconds(elapsedSec), color = MaterialTheme.colorScheme.error)
        WaveBars(levels, MaterialTheme.colorScheme.error, Modifier.weight(1f).padding(horizontal = 8.dp))
        IconButton(onClick = onStop, enabled = !isSending) {
            Icon(Icons.Filled.Stop, contentDescription = "Остановить запись")
        }
        SendVoiceButton(isSending, onSend)
    }
}

@Composable
fun VoicePreviewBar(
    file: File,
    levels: List<Float>,
    elapsedSec: Long,
    player: VoicePlayerController,
    isSending: Boolean,
    onDiscard: () -> Unit,
    onSend: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onDiscard, enabled = !isSending) {
            Icon(Icons.Outlined.Delete, contentDescription = "Удалить запись")
        }
        PlayableWave(Uri.fromFile(file).toString(), levels, player, BrandBlue, Modifier.weight(1f))
        Text(formatSeconds(elapsedSec), color = MaterialTheme.colorScheme.onSurfaceVariant)
        SendVoiceButton(isSending, onSend)
    }
}

@Composable
private fun SendVoiceButton(isSending: Boolean, onSend: () -> Unit) {
    IconButton(onClick = onSend, enabled = !isSending) {
        if (isSending) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить голосовое", tint = BrandBlue)
        }
    }
}

/** A voice message: white on the own blue bubble, brand blue on the peer's. */
@Composable
fun VoiceMessageBubble(audioPath: String, isMine: Boolean, player: VoicePlayerController) {
    val color = if (isMine) Color.White else BrandBlue
    val levels = remember(audioPath) { List(24) { 0.3f + ((audioPath.hashCode() shr (it % 16)) and 3) * 0.2f } }
    Row(Modifier.widthIn(min = 200.dp), verticalAlignment = Alignment.CenterVertically) {
        PlayableWave(audioPath, levels, player, color, Modifier.weight(1f))
    }
}
