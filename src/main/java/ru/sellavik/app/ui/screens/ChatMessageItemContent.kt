/*
 * Renders one chat message as a bubble inside a lazy list item, picking the layout from the
 * message's side and media type. Messages on the "right" side are placed at the end of the row in
 * brand blue, and all others at the start on the surface variant colour. The body is an image, a
 * video link, a voice bubble or plain text, always followed by the time. User actions are reported
 * only by writing to caller-owned mutable states: long press to delete, image tap to full screen,
 * video tap to a player.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.resolveMediaUrl
import ru.sellavik.app.ui.components.VoiceMessageBubble
import ru.sellavik.app.ui.components.VoicePlayerController
import ru.sellavik.app.ui.theme.BrandBlue

/**
 * Holds the shared list and the three states it writes but never reads back, so whoever holds the
 * same states must react to the change.
 */
class ChatMessageItemContent(
    private val items: List<ChatMessageItem>,
    private val deleteCandidate: MutableState<ChatMessageItem?>,
    private val voicePlayer: VoicePlayerController,
    private val fullscreenImageUrl: MutableState<String?>,
    private val mediaPlayerUrl: MutableState<String?>
) {
    /**
     * Being an operator extension on LazyItemScope, it is invoked with an item index from inside a
     * lazy list item block.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Only the exact value "right" marks a message as the user's own; any other side,
        // including an unexpected one, is drawn as incoming.
        val isMine = item.safeSide() == "right"
        // The corner pointing at the sender is less rounded
        val bubbleShape = if (isMine) {
            RoundedCornerShape(
                topStart = 16.dp,
                topEnd = 16.dp,
                bottomEnd = 4.dp,
                bottomStart = 16.dp
            )
        } else {
            RoundedCornerShape(
                topStart = 16.dp,
                topEnd = 16.dp,
                bottomEnd = 16.dp,
                bottomStart = 4.dp
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Clip comes before background so the colour fills only the rounded shape. The click
            // sits before padding, so the padded margin is part of the touch area. Width is capped
            // at 285 dp.
            Column(
                modifier = Modifier
                    .widthIn(max = 285.dp)
                    .clip(bubbleShape)
                    .background(
                        if (isMine) {
                            BrandBlue
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        }
                    )
                    .combinedClickable(
                        onClick = { },
                        onLongClick = SetDeleteCandidateAction(item, deleteCandidate)
                    )
                    .padding(
                        horizontal = 12.dp,
                        vertical = 8.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val mediaType = item.safeMediaType()
                val mediaFile = item.mediaFile
                val audioRecord = item.audioRecord

                // Branches are tried in order, and each media branch also needs a non-blank path.
                // For example, type "image" with a blank mediaFile skips to the text branch.
                when {
                    mediaType == "image" && !mediaFile.isNullOrBlank() -> {
                        val fullUrl = resolveMediaUrl(mediaFile)

                        // Crop fills the bubble width and caps height at 210 dp, trimming whatever
                        // overflows.
                        AsyncImage(
                            model = fullUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 210.dp)
                                .clip(RoundedCornerShape(10.dp))
                                // The resolved URL, not the raw path, is stored, so the
                                // full-screen viewer gets the same address the thumbnail
                                // loaded.
                                .clickable(onClick = OpenImageAction(fullUrl, fullscreenImageUrl)),
                            contentScale = ContentScale.Crop
                        )

                        Spacer(Modifier.height(4.dp))
                    }

                    mediaType == "video" && !mediaFile.isNullOrBlank() -> {
                        val fullUrl = resolveMediaUrl(mediaFile)

                        Row(
                            modifier = Modifier
                                // Video is not played inline; the tap only publishes the
                                // resolved URL for a player.
                                .clickable(onClick = OpenVideoAction(fullUrl, mediaPlayerUrl))
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = "Видео",
                                tint = if (isMine) Color.White else BrandBlue
                            )

                            Spacer(Modifier.width(6.dp))

                            Text(
                                text = "Видеосообщение (нажмите для просмотра)",
                                color = if (isMine) Color.White else MaterialTheme.colorScheme.onSurface,
                                fontSize = 14.sp
                            )
                        }
                    }

                    // An audio message is shown when either field holds a path.
                    mediaType == "audio" && (!audioRecord.isNullOrBlank() || !mediaFile.isNullOrBlank()) -> {
                        // audioRecord wins when both are set. With audioRecord blank and mediaFile
                        // "a.ogg", the path becomes "a.ogg". The branch condition guarantees that
                        // one of the two is non-blank.
                        val audioPath = if (!audioRecord.isNullOrBlank()) {
                            audioRecord
                        } else {
                            mediaFile
                        }

                        VoiceMessageBubble(
                            audioPath = resolveMediaUrl(audioPath),
                            isMine = isMine,
                            player = voicePlayer
                        )
                    }

                    else -> {
                        // Also covers known media types whose file is blank, and any unrecognised
                        // type.
                        Text(
                            text = item.displayMessage(),
                            color = if (isMine) Color.White else MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp,
                            lineHeight = 20.sp
                        )
                    }
                }

                // The time row is drawn after every branch, so each bubble ends with a timestamp.
                Spacer(Modifier.height(2.dp))

                // align(End) right-aligns the time inside the bubble even though the column aligns
                // children to the start.
                Text(
                    text = item.safeTime(),
                    modifier = Modifier.align(Alignment.End),
                    color = if (isMine) {
                        // On the blue bubble the time is white at 78% opacity, dimmer than the
                        // message text.
                        Color.White.copy(alpha = 0.78f)
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontSize = 11.sp
                )
            }
        }

    }
}
