/*
 * Passes a repost tap for the given post id to PostActionHandler.toggleRepost unchanged.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadRepostToggle(private val actions: PostActionHandler) : (Long) -> Unit {
    override fun invoke(id: Long) = actions.toggleRepost(id)
}
