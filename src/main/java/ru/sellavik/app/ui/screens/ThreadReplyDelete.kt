/*
 * Deletes the post by id through PostActionHandler, then calls onBack, so the delete request
 * always goes out before the screen closes.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

/** Удаляет открытый пост и закрывает экран ветки. */
internal class ThreadReplyDelete(
    private val actions: PostActionHandler,
    private val onBack: () -> Unit,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        actions.deletePost(id)
        onBack()
    }
}
