/*
 * Builds the thread screen's lazy list in three sections: the posts before the main post, the main
 * post itself, then the posts after it. An instance serves as a LazyListScope content block, and
 * invoke adds the sections in that fixed order, so earlier posts sit above the main post. Both
 * surrounding lists render each post as a PostCard wired to the same callbacks and the same
 * PostActionHandler, so a like, repost, bookmark, vote or delete from any card goes through one
 * handler.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.data.ThreadData
import ru.sellavik.app.ui.components.PostActionHandler
import ru.sellavik.app.ui.components.PostCard

/**
 * Holds the thread data and every callback the list needs; the current user id goes to each card
 * along with its post.
 */
internal class ThreadScreenLazyContent(
    private val thread: ThreadData,
    private val currentUserId: Long,
    private val onPostClick: (Long) -> Unit,
    private val onAuthorClick: (Long) -> Unit,
    private val onUsernameClick: (String) -> Unit,
    private val onHashtagClick: (String) -> Unit,
    private val actions: PostActionHandler,
    private val onViewLikes: (Long) -> Unit,
    private val onBack: () -> Unit,
    ) : (LazyListScope) -> Unit {

    /**
     * Reads the prev and next lists by index inside the item lambdas, so each item shows the list
     * entry at its position.
     */
    override fun invoke(lazyColumn: LazyListScope): Unit {
        // Posts shown above the main post
        val prev: List<PostItem> = thread.prev
        // The prefix keeps keys unique across sections: a post with id 42 becomes "prev_42" here
        // and "reply_42" below, so one id in both lists never yields duplicate keys, which a lazy
        // list rejects.
        val prevKey: (PostItem) -> Any = ThreadPrevKey
        // Returning null gives every item in this section the same content type.
        val prevTypeFn = ThreadItemsNullContentType
        lazyColumn.items(
            prev.size,
            prevKey?.let { kf -> { index: Int -> kf(prev[index]) } },
            { index: Int -> prevTypeFn(prev[index]) },
            { index: Int ->
                val post = prev[index]
                PostCard(
                    post = post,
                    currentUserId = currentUserId,
                    onPostClick = { pid -> onPostClick(pid) },
                    onAuthorClick = { uid -> onAuthorClick(uid) },
                    onUsernameClick = { username -> onUsernameClick(username) },
                    onHashtagClick = onHashtagClick,
                    onToggleLike = ThreadLikeToggle(actions),
                    onToggleRepost = ThreadRepostToggle(actions),
                    onToggleBookmark = ThreadBookmarkToggle(actions),
                    onVotePoll = ThreadPollVote(actions),
                    onDeletePost = ThreadPostDelete(actions),
                    onViewLikes = { pid -> onViewLikes(pid) },
                )
            },
        )
        // The "main_" prefix keeps the main post's key distinct from a card for the same id in
        // prev or next.
        lazyColumn.item(key = "main_" + thread.post?.id) {
            with(
                ThreadReplyItem(thread, currentUserId, onAuthorClick, onUsernameClick, onHashtagClick, actions, onViewLikes, onBack)
            ) { invoke() }
        }
        // Posts shown below the main post
        val next: List<PostItem> = thread.next
        // Same keying as the section above, with the "reply_" prefix.
        val nextKey: (PostItem) -> Any = ThreadReplyKey
        val nextTypeFn = ThreadItemsNullContentType
        lazyColumn.items(
            next.size,
            nextKey?.let { kf -> { index: Int -> kf(next[index]) } },
            { index: Int -> nextTypeFn(next[index]) },
            { index: Int ->
                val post = next[index]
                // Ids and usernames pass unchanged to the screen callbacks; only the post actions
                // route through the shared handler.
                PostCard(
                    post = post,
                    currentUserId = currentUserId,
                    onPostClick = { pid -> onPostClick(pid) },
                    onAuthorClick = { uid -> onAuthorClick(uid) },
                    onUsernameClick = { username -> onUsernameClick(username) },
                    onHashtagClick = onHashtagClick,
                    onToggleLike = ThreadNestedLikeToggle(actions),
                    onToggleRepost = ThreadNestedRepostToggle(actions),
                    onToggleBookmark = ThreadNestedBookmarkToggle(actions),
                    onVotePoll = ThreadNestedPollVote(actions),
                    onDeletePost = ThreadNestedPostDelete(actions),
                    onViewLikes = { pid -> onViewLikes(pid) },
                )
            },
        )
    }
}
