/*
 * Forwards a post id to the handler's toggleBookmark without checking or changing it.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ExploreScreenToggleBookmark(
    private val handler: PostActionHandler,
) : (Long) -> Unit {

    override fun invoke(postId: Long) {
        handler.toggleBookmark(postId)
    }
}
