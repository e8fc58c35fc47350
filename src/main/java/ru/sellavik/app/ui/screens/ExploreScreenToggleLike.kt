/*
 * Forwards a post id from the like action to the handler's toggleLike, unchanged.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ExploreScreenToggleLike(
    private val handler: PostActionHandler,
) : (Long) -> Unit {

    override fun invoke(postId: Long) {
        handler.toggleLike(postId)
    }
}
