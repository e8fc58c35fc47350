/*
 * Forwards a post id to the handler's deletePost; no confirmation or check happens here.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ExploreScreenDeletePost(
    private val handler: PostActionHandler,
) : (Long) -> Unit {

    override fun invoke(postId: Long) {
        handler.deletePost(postId)
    }
}
