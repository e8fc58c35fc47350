/*
 * Adapts PostActionHandler.toggleRepost to a (Long) -> Unit callback that takes a post id.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

class ToggleRepostHandler(private val handler: PostActionHandler) : (Long) -> Unit {
    override fun invoke(postId: Long) { handler.toggleRepost(postId) }
}
