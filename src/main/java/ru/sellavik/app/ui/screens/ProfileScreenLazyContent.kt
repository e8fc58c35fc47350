/*
 * Builds the rows of a profile screen's lazy list: an optional header row, then exactly one of a
 * loading spinner, an empty-state text or one card per post. When invoked with a LazyListScope it
 * reads the profile, the loading flag and the post list once and passes its stored callbacks and
 * state holders unchanged to ProfileScreenHeader and PostCard. The follow flag, tab index and
 * cover-reposition state are shared with the header, which receives the MutableState holders
 * themselves rather than their values.
 */
package ru.sellavik.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.data.UserProfile
import ru.sellavik.app.ui.components.PostActionHandler
import ru.sellavik.app.ui.components.PostCard

/**
 * Holds every value the list content needs, so that invoke can run as the content of a lazy list
 * without capturing anything else.
 */
internal class ProfileScreenLazyContent(
    val profile: UserProfile?,
    val isOwnProfile: Boolean,
    val showCoverReposition: MutableState<Boolean>,
    val coverPicker: ManagedActivityResultLauncher<String, Uri?>,
    val isTabMode: Boolean,
    val onOpenSettings: () -> Unit,
    val scope: CoroutineScope,
    val repository: SellaVikRepository,
    val onLoggedOut: () -> Unit,
    val onOpenChat: (Long, String) -> Unit,
    val isFollowing: MutableState<Boolean>,
    val onShowMessage: (String) -> Unit,
    val context: Context,
    val onOpenFollowing: (Long) -> Unit,
    val onOpenFollowers: (Long) -> Unit,
    val tabIndex: MutableIntState,
    val isLoadingPosts: MutableState<Boolean>,
    val posts: MutableState<List<PostItem>>,
    val currentUserId: Long,
    val onPostClick: (Long) -> Unit,
    val onAuthorClick: (Long) -> Unit,
    val onUsernameClick: (String) -> Unit,
    val onHashtagClick: (String) -> Unit,
    val actions: PostActionHandler,
    val onViewLikes: (Long) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        val safeProfile = this.profile
        // With a null profile no header row is added, and the list starts directly with the
        // spinner, the empty text or the posts.
        if (safeProfile != null) {
            lazyListScope.item {
                ProfileScreenHeader(
                    safeProfile,
                    this@ProfileScreenLazyContent.isOwnProfile,
                    this@ProfileScreenLazyContent.showCoverReposition,
                    this@ProfileScreenLazyContent.coverPicker,
                    this@ProfileScreenLazyContent.isTabMode,
                    this@ProfileScreenLazyContent.onOpenSettings,
                    this@ProfileScreenLazyContent.scope,
                    this@ProfileScreenLazyContent.repository,
                    this@ProfileScreenLazyContent.onLoggedOut,
                    this@ProfileScreenLazyContent.onOpenChat,
                    this@ProfileScreenLazyContent.isFollowing,
                    this@ProfileScreenLazyContent.onShowMessage,
                    this@ProfileScreenLazyContent.context,
                    this@ProfileScreenLazyContent.onOpenFollowing,
                    this@ProfileScreenLazyContent.onOpenFollowers,
                    this@ProfileScreenLazyContent.tabIndex
                )
            }
        }
        // The loading flag is checked before the post list, so the spinner replaces the posts
        // while loading even when the list already holds items.
        if (this.isLoadingPosts.value) {
            lazyListScope.item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
        } else if (this.posts.value.isEmpty()) {
            lazyListScope.item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows a fixed empty-state text only when loading has finished and the list
                    // holds no posts.
                    Text("\u041f\u043e\u043a\u0430 \u043d\u0435\u0442 \u043f\u043e\u0441\u0442\u043e\u0432")
                }
            }
        } else {
            val postsList = this.posts.value
            // Stable item keys keep list state attached to the right post
            val postKey: (PostItem) -> Any = { post -> post.id }
            // The key selector is nullable here so that it can be wrapped per index below, and
            // contentType always returns null, so all post rows share one content type.
            val normalizedKeyProvider: ((PostItem) -> Any)? = postKey
            val key = normalizedKeyProvider
            val contentType: (PostItem) -> Any? = { null }
            // Each index is mapped back to its post, so a post with id 42 at index 0 gets key 42;
            // ids must not repeat within the list, because the lazy list rejects a key that is
            // already in use.
            lazyListScope.items(
                postsList.size,
                key?.let { selector -> { index: Int -> selector(postsList[index]) } },
                { index: Int -> contentType(postsList[index]) }
            ) { index ->
                val post = postsList[index]
                // The like, repost, bookmark, vote and delete handlers are passed as bound
                // references, so PostCard calls the methods of this actions instance directly.
                PostCard(
                    post,
                    this@ProfileScreenLazyContent.currentUserId,
                    this@ProfileScreenLazyContent.onPostClick,
                    this@ProfileScreenLazyContent.onAuthorClick,
                    this@ProfileScreenLazyContent.onUsernameClick,
                    this@ProfileScreenLazyContent.onHashtagClick,
                    this@ProfileScreenLazyContent.actions::toggleLike,
                    this@ProfileScreenLazyContent.actions::toggleRepost,
                    this@ProfileScreenLazyContent.actions::toggleBookmark,
                    this@ProfileScreenLazyContent.actions::votePoll,
                    this@ProfileScreenLazyContent.actions::deletePost,
                    onViewLikes = this@ProfileScreenLazyContent.onViewLikes
                )
            }
        }
    }
}
