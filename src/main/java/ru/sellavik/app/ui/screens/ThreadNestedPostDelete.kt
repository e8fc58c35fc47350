/*
 * Deletes a post by id through PostActionHandler and calls no back action.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadNestedPostDelete(private val actions: PostActionHandler) : (Long) -> Unit {
    override fun invoke(id: Long) = actions.deletePost(id)
}
