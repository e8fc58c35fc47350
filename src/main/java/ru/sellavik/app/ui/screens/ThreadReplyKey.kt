/*
 * Keys replies as reply_ plus the id, so a reply never shares a key with a prev_ item.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.PostItem

/** Ключ элемента списка для ответов. */
internal object ThreadReplyKey : (PostItem) -> Any {
    override fun invoke(post: PostItem): Any = "reply_${post.id}"
}
