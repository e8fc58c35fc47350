/*
 * Passes a bookmark tap for the given post id to PostActionHandler.toggleBookmark unchanged.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadBookmarkToggle(private val actions: PostActionHandler) : (Long) -> Unit {
    override fun invoke(id: Long) = actions.toggleBookmark(id)
}
