/*
 * Menu click handler that closes the post menu, then passes this post's id to the delete callback.
 */
package ru.sellavik.app.ui.components

import androidx.compose.runtime.MutableState

import ru.sellavik.app.data.PostItem

internal class PostCardDeleteAction(
    private val onDeletePost: (Long) -> Unit,
    private val post: PostItem,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        menuExpanded.value = false
        onDeletePost(post.id)
    }
}
