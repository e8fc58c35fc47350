/*
 * Forwards a poll vote on the opened post, id and optionIndex, to PostActionHandler.votePoll unchanged.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadReplyPollVote(private val actions: PostActionHandler) : (Long, Int) -> Unit {
    override fun invoke(id: Long, optionIndex: Int) = actions.votePoll(id, optionIndex)
}
