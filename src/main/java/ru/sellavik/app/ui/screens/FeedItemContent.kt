/*
 * Renders one feed row as a PostCard. Like, repost, bookmark, poll votes and deletion go to the
 * shared PostActionHandler, which writes back to the list and reports failures; reports and
 * author blocks run as coroutines on the given scope against the repository, and a block drops
 * the author's posts from the shared posts state.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.ui.components.PostActionHandler
import ru.sellavik.app.ui.components.PostCard

internal class FeedItemContent(
    private val items: List<PostItem>,
    private val actions: PostActionHandler,
    private val currentUserId: Long,
    private val onPostClick: (Long) -> Unit,
    private val onAuthorClick: (Long) -> Unit,
    private val onUsernameClick: (String) -> Unit,
    private val onHashtagClick: (String) -> Unit,
    private val onViewLikes: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val onShowMessage: (String) -> Unit,
    private val posts: MutableState<List<PostItem>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Index must be within items, so it has to come from the same list the lazy list was sized
        // from; itemScope is not read.
        val item = items[index]
        PostCard(
            item, currentUserId, onPostClick, onAuthorClick, onUsernameClick, onHashtagClick,
            actions::toggleLike, actions::toggleRepost, actions::toggleBookmark,
            // The handler judges the Result, so a failed vote or delete leaves the list as it was.
            actions::votePoll, actions::deletePost,
            onViewLikes,
            ReportPostLauncher(scope, repository, onShowMessage),
            BlockUserLauncher(scope, repository, onShowMessage, posts)
        )
    }
}
