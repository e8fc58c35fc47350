/*
 * Forwards a like tap, by post id, straight to PostActionHandler.toggleLike with no other effect.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadNestedLikeToggle(private val actions: PostActionHandler) : (Long) -> Unit {
    override fun invoke(id: Long) = actions.toggleLike(id)
}
