/*
 * Returns a post's id, widened to Any? by the function type.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.PostItem

internal object ExploreScreenPostIdMapper : (PostItem) -> Any? {
    override fun invoke(post: PostItem) = post.id
}
