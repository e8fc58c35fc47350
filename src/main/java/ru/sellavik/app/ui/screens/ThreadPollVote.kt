/*
 * Forwards a poll vote, the post id and optionIndex, to PostActionHandler.votePoll without changing
 * either.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ThreadPollVote(private val actions: PostActionHandler) : (Long, Int) -> Unit {
    override fun invoke(id: Long, optionIndex: Int) = actions.votePoll(id, optionIndex)
}
