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
    private val t: ThreadData,
    private val currentUserId: Long,
    private val onPostClick: (Long) -> Unit,
    private val onAuthorClick: (Long) -> Unit,
    private val onUsernameClick: (String) -> Unit,
    private val onHashtagClick: (String) -> Unit,
    private val actions: PostActionHandler,
    private val onViewLikes: (Long) -> Unit,
    private val onBack: () -> Unit,
    ) : Function1<LazyListScope, Unit> {

    /**
     * Reads the prev and next lists by index inside the item lambdas, so each item shows the list
     * entry at its position.
     */
    override fun invoke(lazyColumn: LazyListScope): Unit {
        // Posts shown above the main post
        val prev: List<PostItem> = t.prev
        // The prefix keeps keys unique across sections: a post with id 42 becomes "prev_42" here
        // and "reply_42" below, so one id in both lists never yields duplicate keys, which a lazy
        // list rejects.
        val prevKey: (PostItem) -> Any = ThreadPrevKey
        val prevUserId = currentUserId
        val prevOnPostClick = onPostClick
        val prevOnAuthorClick = onAuthorClick
        val prevOnUsernameClick = onUsernameClick
        val prevOnHashtagClick = onHashtagClick
        val prevActions = actions
        val prevOnViewLikes = onViewLikes
        // Returning null gives every item in this section the same content type.
        val prevTypeFn = ThreadItemsDefaultKey
        lazyColumn.items(
            prev.size,
            prevKey?.let { kf -> { index: Int -> kf(prev[index]) } },
            { index: Int -> prevTypeFn(prev[index]) },
            { index: Int ->
                val post = prev[index]
                PostCard(
                    post = post,
                    currentUserId = prevUserId,
                    onPostClick = { pid -> prevOnPostClick(pid) },
                    onAuthorClick = { uid -> prevOnAuthorClick(uid) },
                    onUsernameClick = { username -> prevOnUsernameClick(username) },
                    onHashtagClick = prevOnHashtagClick,
                    onToggleLike = ThreadLikeToggle(prevActions),
                    onToggleRepost = ThreadRepostToggle(prevActions),
                    onToggleBookmark = ThreadBookmarkToggle(prevActions),
                    onVotePoll = ThreadPollVote(prevActions),
                    onDeletePost = ThreadPostDelete(prevActions),
                    onViewLikes = { pid -> prevOnViewLikes(pid) },
                )
            },
        )
        // The "main_" prefix keeps the main post's key distinct from a card for the same id in
        // prev or next.
        lazyColumn.item(key = "main_" + t.post?.id) {
            with(
                ThreadReplyItem(t, currentUserId, onAuthorClick, onUsernameClick, onHashtagClick, actions, onViewLikes, onBack)
            ) { invoke() }
        }
        // Posts shown below the main post
        val next: List<PostItem> = t.next
        // Same keying as the section above, with the "reply_" prefix.
        val nextKey: (PostItem) -> Any = ThreadReplyKey
        val nextUserId = currentUserId
        val nextOnPostClick = onPostClick
        val nextOnAuthorClick = onAuthorClick
        val nextOnUsernameClick = onUsernameClick
        val nextOnHashtagClick = onHashtagClick
        val nextActions = actions
        val nextOnViewLikes = onViewLikes
        val nextTypeFn = ThreadItemsDefaultKey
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
                    currentUserId = nextUserId,
                    onPostClick = { pid -> nextOnPostClick(pid) },
                    onAuthorClick = { uid -> nextOnAuthorClick(uid) },
                    onUsernameClick = { username -> nextOnUsernameClick(username) },
                    onHashtagClick = nextOnHashtagClick,
                    onToggleLike = ThreadNestedLikeToggle(nextActions),
                    onToggleRepost = ThreadNestedRepostToggle(nextActions),
                    onToggleBookmark = ThreadNestedBookmarkToggle(nextActions),
                    onVotePoll = ThreadNestedPollVote(nextActions),
                    onDeletePost = ThreadNestedPostDelete(nextActions),
                    onViewLikes = { pid -> nextOnViewLikes(pid) },
                )
            },
        )
    }
}
