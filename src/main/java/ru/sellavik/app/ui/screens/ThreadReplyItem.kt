/*
 * Renders one lazy-list item: the thread's opened post, then a replies header and a divider. The
 * post card gets new forwarding objects that send like, repost, bookmark, vote and delete to the
 * shared PostActionHandler. Author, username, hashtag and likes-list taps pass through as given,
 * and deleting here also leaves the screen through onBack.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

import ru.sellavik.app.data.ThreadData
import ru.sellavik.app.ui.components.PostActionHandler
import ru.sellavik.app.ui.components.PostCard

/** Элемент списка с открытым постом и заголовком блока ответов. */
internal class ThreadReplyItem(
    private val thread: ThreadData,
    private val currentUserId: Long,
    private val onAuthorClick: (Long) -> Unit,
    private val onUsernameClick: (String) -> Unit,
    private val onHashtagClick: (String) -> Unit,
    private val actions: PostActionHandler,
    private val onViewLikes: (Long) -> Unit,
    private val onBack: () -> Unit,
) {
    /**
     * As an extension on LazyItemScope, this can only be called from inside a lazy list item
     * block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Tapping the opened post does nothing through ThreadEmptyLongAction, and the handler
        // objects are created again on every recomposition.
        PostCard(
            post = thread.post ?: return,
            currentUserId = currentUserId,
            onPostClick = ThreadEmptyLongAction,
            onAuthorClick = onAuthorClick,
            onUsernameClick = onUsernameClick,
            onHashtagClick = onHashtagClick,
            onToggleLike = ThreadReplyLikeToggle(actions),
            onToggleRepost = ThreadReplyRepostToggle(actions),
            onToggleBookmark = ThreadReplyBookmarkToggle(actions),
            onVotePoll = ThreadReplyPollVote(actions),
            onDeletePost = ThreadReplyDelete(actions, onBack),
            onViewLikes = onViewLikes,
        )
        // The count comes from thread.next.size: three replies show Ответы (3), and an empty list shows
        // Ответы (0).
        Text(
            "Ответы (${thread.next.size})",
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            fontWeight = FontWeight.SemiBold,
        )
        // The divider separates the header from the replies that follow as their own list items.
        HorizontalDivider(thickness = 0.8.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
}
