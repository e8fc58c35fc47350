/*
 * Forwards a like tap on an earlier thread post, by post id, straight to the shared
 * PostActionHandler.toggleLike.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

/** Действия PostActionHandler для предыдущих постов ветки. */
internal class ThreadLikeToggle(private val actions: PostActionHandler) : (Long) -> Unit {
    override fun invoke(id: Long) = actions.toggleLike(id)
}
