/*
 * Adapts PostActionHandler.toggleBookmark to a (Long) -> Unit callback that takes a post id.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

class ToggleBookmarkHandler(private val handler: PostActionHandler) : (Long) -> Unit {
    override fun invoke(postId: Long) { handler.toggleBookmark(postId) }
}
