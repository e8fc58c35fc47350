/*
 * Forwards a repost tap, by post id, straight to PostActionHandler.toggleRepost with no other
 * effect.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadNestedRepostToggle(private val actions: PostActionHandler) : (Long) -> Unit {
    override fun invoke(id: Long) = actions.toggleRepost(id)
}
