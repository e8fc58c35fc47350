/*
 * Forwards a bookmark tap on the opened post, by id, to PostActionHandler.toggleBookmark
 * unchanged.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadReplyBookmarkToggle(private val actions: PostActionHandler) : (Long) -> Unit {
    override fun invoke(id: Long) = actions.toggleBookmark(id)
}
