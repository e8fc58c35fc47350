/*
 * Menu click handler that closes the post menu, then passes the author's id, not the post's, to
 * the block callback.
 */
package ru.sellavik.app.ui.components

import androidx.compose.runtime.MutableState

import ru.sellavik.app.data.PostOwner

internal class PostCardBlockAuthorAction(
    private val onBlockAuthor: (Long) -> Unit,
    private val owner: PostOwner,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        menuExpanded.value = false
        onBlockAuthor(owner.id)
    }
}
