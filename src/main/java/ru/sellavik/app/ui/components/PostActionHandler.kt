/*
 * Each action launches a coroutine on the given scope, calls the matching repository method and,
 * on success, passes onPostsUpdated a transform that rewrites only posts whose id matches, leaving
 * the caller to apply it to its own list. Failures go to onError with the exception message or a
 * fixed fallback text. Calls return at once, and results arrive in whatever order the repository
 * finishes.
 */
package ru.sellavik.app.ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PostItem

/**
 * Runs post actions through the repository and applies the results to the post list.
 */
class PostActionHandler(
    private val repository: SellaVikRepository,
    private val scope: CoroutineScope,
    private val onPostsUpdated: ((List<PostItem>) -> List<PostItem>) -> Unit,
    private val onError: (String) -> Unit
) {
    fun toggleLike(postId: Long) {
        scope.launch {
            // A null count keeps the post's current likesCount while isLiked always takes the
            // returned flag, so (true, null) on a post with 5 likes yields 5 likes, liked.
            repository.toggleLike(postId).onSuccess { (liked, count) ->
                onPostsUpdated { list ->
                    list.map {
                        if (it.id == postId) it.copy(
                            likesCount = count ?: it.likesCount,
                            hasLiked = liked
                        ) else it
                    }
                }
            }.onFailure { onError(it.message ?: "Ошибка") }
        }
    }

    fun toggleRepost(postId: Long) {
        scope.launch {
            // As with likes, a null count keeps the existing repostsCount.
            repository.toggleRepost(postId).onSuccess { (reposted, count) ->
                onPostsUpdated { list ->
                    list.map {
                        if (it.id == postId) it.copy(
                            repostsCount = count ?: it.repostsCount,
                            hasReposted = reposted
                        ) else it
                    }
                }
            }.onFailure { onError(it.message ?: "Ошибка") }
        }
    }

    fun toggleBookmark(postId: Long) {
        scope.launch {
            repository.toggleBookmark(postId).onSuccess { saved ->
                onPostsUpdated { list ->
                    list.map {
                        if (it.id == postId) it.copy(hasSaved = saved) else it
                    }
                }
            }.onFailure { onError(it.message ?: "Ошибка") }
        }
    }

    fun votePoll(postId: Long, optionIndex: Int) {
        scope.launch {
            repository.votePoll(postId, optionIndex).onSuccess { updatedPoll ->
                if (updatedPoll != null) {
                    onPostsUpdated { list ->
                        list.map { if (it.id == postId) it.copy(poll = updatedPoll) else it }
                    }
                }
            }.onFailure { onError(it.message ?: "Не удалось проголосовать") }
        }
    }

    /** onDeleted runs after a successful delete, for a caller that leaves the screen then. */
    fun deletePost(postId: Long, onDeleted: () -> Unit = {}) {
        scope.launch {
            repository.deletePost(postId).onSuccess {
                // The filter drops every post with this id, duplicates included.
                onPostsUpdated { list -> list.filter { it.id != postId } }
                onDeleted()
                // The success message also goes through onError, so the caller shows it on the
                // same channel as failures.
                onError("Публикация удалена")
            }.onFailure { onError(it.message ?: "Не удалось удалить публикацию") }
        }
    }
}
