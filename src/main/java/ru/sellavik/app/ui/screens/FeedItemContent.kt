/*
 * Renders one feed row as a PostCard. Like, react, repost, save and hide go to the shared
 * PostActionHandler, while poll votes and deletion run as coroutines on the given scope against
 * the repository. Only deletion writes back to the shared posts state. Any failure from either
 * call is reported through onShowMessage instead of propagating.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.ui.components.PostActionHandler
import ru.sellavik.app.ui.components.PostCard

private class FeedItemContent(
    private val items: List<PostItem>,
    private val actions: PostActionHandler,
    private val currentUserId: Long,
    private val onPostClick: (PostItem) -> Unit,
    private val onAuthorClick: (PostItem) -> Unit,
    private val onUsernameClick: (PostItem) -> Unit,
    private val onHashtagClick: (PostItem) -> Unit,
    private val onViewLikes: (PostItem) -> Unit,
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
            actions::onLike, actions::onReact, actions::onRepost, actions::onSave, actions::onHide,
            { post, option ->
                scope.launch {
                    try {
                        repository.votePoll(post.id, option)
                    } catch (e: Exception) {
                        // An exception without a message still triggers onShowMessage, passing an
                        // empty string.
                        onShowMessage(e.message ?: "")
                    }
                }
            },
            // Removes the post on the server and drops it from the loaded feed
            { post ->
                scope.launch {
                    try {
                        repository.deletePost(post.id)
                        // Runs only after deletePost returns, so a failed delete leaves the feed
                        // untouched; every entry with that id is dropped from the current value.
                        posts.value = posts.value.filter { it.id != post.id }
                    } catch (e: Exception) {
                        onShowMessage(e.message ?: "")
                    }
                }
            },
            onViewLikes
        )
    }
}
