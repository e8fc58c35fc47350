/*
 * Adapts PostActionHandler.votePoll to a two-argument callback and forwards both arguments
 * unchanged.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

private class VotePollReference(
    private val handler: PostActionHandler
) : (Long, Int) -> Unit {
    override fun invoke(postId: Long, optionIndex: Int) {
        handler.votePoll(postId, optionIndex)
    }
}
