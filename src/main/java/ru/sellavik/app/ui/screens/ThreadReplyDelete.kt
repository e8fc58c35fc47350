/*
 * Deletes the post by id through PostActionHandler and calls onBack once the delete has gone
 * through: leaving the screen cancels its scope, which would cancel a request still under way.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

/** Удаляет открытый пост и закрывает экран ветки. */
internal class ThreadReplyDelete(
    private val actions: PostActionHandler,
    private val onBack: () -> Unit,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        actions.deletePost(id, onBack)
    }
}
