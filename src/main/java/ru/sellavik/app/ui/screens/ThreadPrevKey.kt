/*
 * Keys earlier thread posts as prev_ plus the id, so they never clash with reply_ keys.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.PostItem

/** Ключ элемента списка для предыдущих постов ветки. */
internal object ThreadPrevKey : (PostItem) -> Any {
    override fun invoke(post: PostItem): Any = "prev_${post.id}"
}
