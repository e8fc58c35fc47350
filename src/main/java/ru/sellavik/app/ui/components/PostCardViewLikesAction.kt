/*
 * Menu click handler that closes the post menu, then asks the supplied callback to show who liked
 * this post, passing the post id.
 */
package ru.sellavik.app.ui.components

import androidx.compose.runtime.MutableState

import ru.sellavik.app.data.PostItem

internal class PostCardViewLikesAction(
    private val onViewLikes: (Long) -> Unit,
    private val post: PostItem,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        menuExpanded.value = false
        onViewLikes(post.id)
    }
}
