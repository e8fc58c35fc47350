/*
 * Draws one post: the repost header, the author row with an overflow menu, the text with tappable
 * @names and #tags, the media, the poll and the action row. Every action goes out through a
 * callback with the post's id, so the screen that owns the list decides what happens. Delete is
 * offered only for the viewer's own posts (or where the server allows it); report and block are
 * offered only when the screen passes their callbacks.
 */
package ru.sellavik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.data.PostOwner
import ru.sellavik.app.data.resolveMediaUrl
import ru.sellavik.app.ui.theme.BrandBlue
import ru.sellavik.app.ui.theme.LikeRed
import ru.sellavik.app.ui.theme.RepostGreen

private val mentionOrTag = Regex("[@#][\\p{L}\\p{N}_]+")

@Composable
fun PostCard(
    post: PostItem,
    currentUserId: Long,
    onPostClick: (Long) -> Unit,
    onAuthorClick: (Long) -> Unit,
    onUsernameClick: (String) -> Unit,
    onHashtagClick: (String) -> Unit,
    onToggleLike: (Long) -> Unit,
    onToggleRepost: (Long) -> Unit,
    onToggleBookmark: (Long) -> Unit,
    onVotePoll: (postId: Long, optionIndex: Int) -> Unit,
    onDeletePost: (Long) -> Unit,
    onViewLikes: (Long) -> Unit,
    onReportPost: ((postId: Long, reason: String) -> Unit)? = null,
    onBlockAuthor: ((authorId: Long) -> Unit)? = null,
) {
    val owner = post.owner ?: PostOwner(id = post.userId)
    val menuExpanded = remember { mutableStateOf(false) }
    val showReportDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val canDelete = post.canDelete || (currentUserId != 0L && post.userId == currentUserId)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPostClick(post.id) }
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        if (post.isRepost && post.reposter != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Repeat, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(4.dp))
                Text(
                    "${post.reposter.name.ifBlank { "@" + post.reposter.username }} сделал(а) репост",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.padding(2.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = resolveMediaUrl(owner.avatar),
                contentDescription = owner.name,
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onAuthorClick(owner.id) },
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f).clickable { onAuthorClick(owner.id) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(owner.name.ifBlank { owner.username }, fontWeight = FontWeight.Bold, maxLines = 1)
                    if (owner.verified == "1") {
                        Icon(Icons.Filled.Verified, "Подтверждён", Modifier.padding(start = 4.dp).size(16.dp), tint = BrandBlue)
                    }
                }
                Text(
                    "@${owner.username} · ${post.time}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1
                )
            }
            Box {
                IconButton(onClick = { menuExpanded.value = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Ещё")
                }
                DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                    DropdownMenuItem(text = { Text("Поделиться") }, onClick = PostCardShareAction(post, context, menuExpanded))
                    DropdownMenuItem(text = { Text("Кто оценил") }, onClick = PostCardViewLikesAction(onViewLikes, post, menuExpanded))
                    if (canDelete) {
                        DropdownMenuItem(
                            text = { Text("Удалить", color = MaterialTheme.colorScheme.error) },
                            onClick = PostCardDeleteAction(onDeletePost, post, menuExpanded)
                        )
                    }
                    if (onReportPost != null && owner.id != currentUserId) {
                        DropdownMenuItem(text = { Text("Пожаловаться") }, onClick = PostCardReportAction(menuExpanded, showReportDialog))
                    }
                    if (onBlockAuthor != null && owner.id != currentUserId) {
                        DropdownMenuItem(
                            text = { BlockAuthorLabel(owner) },
                            onClick = PostCardBlockAuthorAction(onBlockAuthor, owner, menuExpanded)
                        )
                    }
                }
            }
        }

        val text = post.displayText()
        if (text.isNotEmpty()) {
            Spacer(Modifier.padding(3.dp))
            Text(
                buildAnnotatedString {
                    var last = 0
                    for (match in mentionOrTag.findAll(text)) {
                        append(text.substring(last, match.range.first))
                        val word = match.value.drop(1)
                        val link = LinkAnnotation.Clickable(match.value) {
                            if (match.value.startsWith("@")) onUsernameClick(word) else onHashtagClick(word)
                        }
                        withLink(link) { withStyle(SpanStyle(color = BrandBlue)) { append(match.value) } }
                        last = match.range.last + 1
                    }
                    append(text.substring(last))
                },
                style = MaterialTheme.typography.bodyLarge
            )
        }

        for (media in post.media) {
            Spacer(Modifier.padding(3.dp))
            Box(contentAlignment = Alignment.Center) {
                AsyncImage(
                    model = media.displayImageUrl(),
                    contentDescription = if (media.type == "video") "Видео" else "Изображение",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentScale = ContentScale.Crop
                )
                if (media.type == "video") {
                    Icon(Icons.Filled.PlayArrow, null, Modifier.size(48.dp), tint = Color.White)
                }
            }
        }

        post.poll?.let { poll ->
            Spacer(Modifier.padding(3.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                poll.options.forEachIndexed { index, option ->
                    if (poll.hasVoted == 0) {
                        OutlinedButton(onClick = { onVotePoll(post.id, index) }, modifier = Modifier.fillMaxWidth()) {
                            Text(option.option)
                        }
                    } else {
                        Row(Modifier.fillMaxWidth()) {
                            Text(option.option, Modifier.weight(1f))
                            Text("${option.percentageInt()}%", fontWeight = FontWeight.Bold)
                        }
                        LinearProgressIndicator(
                            progress = { option.percentageInt() / 100f },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
                Text(
                    "Голосов: ${poll.total}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            PostCounter(Icons.Outlined.ChatBubbleOutline, "Ответить", post.replysCount, null) { onPostClick(post.id) }
            PostCounter(Icons.Filled.Repeat, "Репост", post.repostsCount, if (post.hasReposted) RepostGreen else null) {
                onToggleRepost(post.id)
            }
            PostCounter(
                if (post.hasLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                "Нравится", post.likesCount, if (post.hasLiked) LikeRed else null
            ) { onToggleLike(post.id) }
            PostCounter(
                if (post.hasSaved) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                if (post.hasSaved) "Убрать из закладок" else "В закладки", null, if (post.hasSaved) BrandBlue else null
            ) { onToggleBookmark(post.id) }
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    if (showReportDialog.value && onReportPost != null) {
        ReportReasonDialog(
            title = "Пожаловаться на публикацию",
            onDismiss = { showReportDialog.value = false },
            onPick = { reason ->
                showReportDialog.value = false
                onReportPost(post.id, reason)
            }
        )
    }
}

@Composable
private fun PostCounter(icon: ImageVector, description: String, count: String?, tint: Color?, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onClick) {
            Icon(icon, contentDescription = description, tint = tint ?: MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (count != null) {
            Text(count, style = MaterialTheme.typography.bodySmall, color = tint ?: MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
