/*
 * Forwards a repost tap on the opened post, by id, to PostActionHandler.toggleRepost.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadReplyRepostToggle(private val actions: PostActionHandler) : (Long) -> Unit {
    override fun invoke(id: Long) = actions.toggleRepost(id)
}
