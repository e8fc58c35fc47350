/*
 * Forwards a bookmark tap, by post id, straight to PostActionHandler.toggleBookmark with no other
 * effect.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadNestedBookmarkToggle(private val actions: PostActionHandler) : (Long) -> Unit {
    override fun invoke(id: Long) = actions.toggleBookmark(id)
}
