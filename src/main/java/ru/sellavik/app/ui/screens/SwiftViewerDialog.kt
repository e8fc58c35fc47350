/*
 * Full-screen story viewer. It starts at one account's first story, shows each story for its
 * duration (or until tapped: the left half goes back, the right half forward) and moves on to the
 * next account, closing after the last one. Every story shown is marked seen on the server.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SwiftUser

@Composable
fun SwiftViewerDialog(
    swifts: List<SwiftUser>,
    startIndex: Int,
    repository: SellaVikRepository,
    onDismiss: () -> Unit,
) {
    // swifts must not be empty, because coerceIn rejects an empty range. Otherwise an out-of-range
    // start is clamped: startIndex 7 with 3 accounts opens at index 2.
    val userIdx = remember { mutableIntStateOf(startIndex.coerceIn(swifts.indices)) }
    val itemIdx = remember { mutableIntStateOf(0) }
    val user = swifts[userIdx.intValue]
    // getOrNull gives null when the account has no stories or itemIdx is past its end. The effect
    // below then moves on at once.
    val item = user.swift.getOrNull(itemIdx.intValue)
    // goNext is rebuilt on every recomposition with the current user, so its end-of-account check
    // uses the account now on screen.
    val goNext = SwiftViewerGoNextAction(user, swifts, onDismiss, itemIdx, userIdx)

    // The effect is keyed on both indexes, so any step, whether from a tap or the timer, cancels
    // the running delay and starts a fresh one. This stops an old timer from firing a second
    // advance.
    LaunchedEffect(userIdx.intValue, itemIdx.intValue) {
        // An account with no stories is skipped without marking anything seen.
        if (item == null) {
            goNext()
            return@LaunchedEffect
        }
        // The story is marked seen before the wait, so it counts as seen as soon as it is shown,
        // even if it is tapped past at once.
        repository.markSwiftSeen(item.swid, user.id)
        // The duration is taken as seconds, and a story with no media waits 10 s. For example, a
        // duration of 4 gives delay(4000).
        delay((item.media?.duration ?: 10) * 1000L)
        goNext()
    }

    // usePlatformDefaultWidth = false lets the dialog content fill the full screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val url = item?.mediaUrl()
            // Only stories of type "video" that have a URL use the player. Everything else,
            // including a video with no URL, goes to AsyncImage.
            if (item?.type == "video" && url != null) {
                val context = LocalContext.current
                // The player is keyed on swid, so each video story gets its own player. The
                // DisposableEffect keyed on that same instance ties its cleanup to that player.
                val player = remember(item.swid) {
                    ExoPlayer.Builder(context).build().apply {
                        setMediaItem(MediaItem.fromUri(url))
                        prepare()
                        // Playback starts once preparation ends, but the advance timer above
                        // counts only the stored duration, not the real video length.
                        playWhenReady = true
                    }
                }
                val release = SwiftViewerDisposeEffectFactory(player)
                DisposableEffect(player) { release(this) }
                AndroidView(factory = SwiftViewerPlayerViewFactory(player), modifier = Modifier.fillMaxSize())
            } else {
                AsyncImage(
                    model = url,
                    contentDescription = "История",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
            // These two transparent halves are drawn after the media, so they take taps on it. The
            // progress bar and close button are drawn later and stay on top of them.
            Row(Modifier.fillMaxSize()) {
                // The left half uses the back action and the right half uses the same goNext as
                // the timer, so a tap and a timeout step identically.
                Box(Modifier.weight(1f).fillMaxHeight().clickable(onClick = SwiftViewerGoPrevAction(swifts, itemIdx, userIdx)))
                Box(Modifier.weight(1f).fillMaxHeight().clickable(onClick = goNext))
            }
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // There is one segment per story of the current account, and
                    // SwiftViewerItemAlpha reads itemIdx to choose each segment's opacity.
                    user.swift.indices.forEach { idx ->
                        Box(
                            Modifier
                                .weight(1f)
                                .height(3.dp)
                                .alpha(SwiftViewerItemAlpha(idx, itemIdx)())
                                .background(Color.White)
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The username is shown when the display name is blank.
                    Text(
                        user.name.ifBlank { user.username },
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, contentDescription = "Закрыть", tint = Color.White)
                    }
                }
            }
            // The caption box appears only when cleanText gives a non-empty string.
            item?.cleanText()?.takeIf { it.isNotEmpty() }?.let { caption ->
                Text(
                    caption,
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .background(Color.Black.copy(alpha = 0.5f))
                        .padding(16.dp)
                )
            }
        }
    }
}

/** The next story of this account, else the next account's first, else the viewer closes. */
internal fun swiftViewerDialogGoNext(
    currentUser: SwiftUser,
    users: List<SwiftUser>,
    onDismiss: () -> Unit,
    itemIdx: MutableIntState,
    userIdx: MutableIntState,
) {
    // The order matters: stay in the account while a later story exists, then move to the next
    // account. With 3 stories, itemIdx 2 equals lastIndex, so the account changes. An account with
    // no stories has lastIndex -1 and is always left.
    when {
        itemIdx.intValue < currentUser.swift.lastIndex -> itemIdx.intValue += 1
        userIdx.intValue < users.lastIndex -> {
            userIdx.intValue += 1
            // itemIdx is reset to 0 so the new account starts from its first story.
            itemIdx.intValue = 0
        }
        else -> onDismiss()
    }
}

/** The previous story of this account, else the previous account's last one. */
internal fun swiftViewerDialogGoPrev(users: List<SwiftUser>, itemIdx: MutableIntState, userIdx: MutableIntState) {
    // There is no else branch, so on the first story of the first account nothing changes and the
    // viewer stays open.
    when {
        itemIdx.intValue > 0 -> itemIdx.intValue -= 1
        userIdx.intValue > 0 -> {
            userIdx.intValue -= 1
            // coerceAtLeast(0) keeps itemIdx at 0 when the previous account has no stories,
            // because lastIndex is -1 there. The item is then null and the effect steps forward
            // again, so going back skips over that account.
            itemIdx.intValue = users[userIdx.intValue].swift.lastIndex.coerceAtLeast(0)
        }
    }
}
