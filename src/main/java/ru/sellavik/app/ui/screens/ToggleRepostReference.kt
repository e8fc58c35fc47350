/*
 * Adapts PostActionHandler.toggleRepost to a (Long) -> Unit callback that forwards the post id.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

private class ToggleRepostReference(
    private val handler: PostActionHandler
) : (Long) -> Unit {
    override fun invoke(postId: Long) {
        handler.toggleRepost(postId)
    }
}
