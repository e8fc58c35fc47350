/*
 * Deletes an earlier post by id through PostActionHandler and, unlike ThreadReplyDelete, calls no
 * back action.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadPostDelete(private val actions: PostActionHandler) : (Long) -> Unit {
    override fun invoke(id: Long) = actions.deletePost(id)
}
