/*
 * Passes the post id straight to the handler's toggleRepost; nothing is checked or transformed.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ExploreScreenToggleRepost(
    private val handler: PostActionHandler,
) : (Long) -> Unit {

    override fun invoke(postId: Long) {
        handler.toggleRepost(postId)
    }
}
