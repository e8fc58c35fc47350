/*
 * Forwards a like tap on the opened post, by id, to PostActionHandler.toggleLike.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadReplyLikeToggle(private val actions: PostActionHandler) : (Long) -> Unit {
    override fun invoke(id: Long) = actions.toggleLike(id)
}
