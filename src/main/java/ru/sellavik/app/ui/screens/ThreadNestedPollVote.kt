/*
 * Forwards a poll vote, the post id and optionIndex, straight to PostActionHandler.votePoll unchanged.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadNestedPollVote(private val actions: PostActionHandler) : (Long, Int) -> Unit {
    override fun invoke(id: Long, optionIndex: Int) = actions.votePoll(id, optionIndex)
}
