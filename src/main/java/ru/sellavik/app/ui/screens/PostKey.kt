/*
 * Builds a list key for each post, such as "5_0" for id 5 with a null offsetId.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.PostItem

private object PostKey : (PostItem) -> String {
    override fun invoke(post: PostItem): String = "${post.id}_${post.offsetId ?: 0L}"
}
