/*
 * Renders one post of a lazy list by its index, passing a PostCard the post, the current user id
 * and the click callbacks. A hashtag tap on the card goes to an ExploreScreenPostSearchClick built
 * over the shared search states: query, tab, loading flag, error text and the three result lists.
 * Each post action gets its own wrapper around the same PostActionHandler.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.HashtagItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.ui.components.PostActionHandler
import ru.sellavik.app.ui.components.PostCard

/**
 * Holds the list it indexes into plus the shared screen state; the MutableState fields are only
 * handed on, so writes made through them reach whoever else holds the same state objects.
 */
internal class ExploreScreenPostItemContent(
    private val items: List<PostItem>,
    private val currentUserId: Long,
    private val onPostClick: (Long) -> Unit,
    private val onAuthorClick: (Long) -> Unit,
    private val onUsernameClick: (String) -> Unit,
    private val actions: PostActionHandler,
    private val onViewLikes: (Long) -> Unit,
    private val query: MutableState<String>,
    private val scope: CoroutineScope,
    private val tabIndex: MutableIntState,
    private val repository: SellaVikRepository,
    private val isLoading: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val posts: MutableState<List<PostItem>>,
    private val people: MutableState<List<PersonItem>>,
    private val hashtags: MutableState<List<HashtagItem>>,
) {
    /**
     * The parameter named scope hides the CoroutineScope field of the same name, so the field is
     * reached below as this.scope; the LazyItemScope itself is not used.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must report exactly items.size entries.
        val item = items[index]
        // A new search-click object and new action wrappers are created each time this row
        // recomposes.
        PostCard(
            post = item,
            currentUserId = currentUserId,
            onPostClick = onPostClick,
            onAuthorClick = onAuthorClick,
            onUsernameClick = onUsernameClick,
            onHashtagClick = ExploreScreenHashtagSearch(
                this.scope,
                query,
                tabIndex,
                repository,
                isLoading,
                hasSearched,
                errorText,
                posts,
                people,
                hashtags,
            ),
            onToggleLike = ExploreScreenToggleLike(actions),
            onToggleRepost = ExploreScreenToggleRepost(actions),
            onToggleBookmark = ExploreScreenToggleBookmark(actions),
            onVotePoll = ExploreScreenVotePoll(actions),
            onDeletePost = ExploreScreenDeletePost(actions),
            onViewLikes = onViewLikes,
        )
    }
}
