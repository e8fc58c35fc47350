/*
 * Adapts PostActionHandler.votePoll to a (Long, Int) -> Unit callback that takes a post id and an
 * option index.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

class VotePollHandler(private val handler: PostActionHandler) : (Long, Int) -> Unit {
    override fun invoke(postId: Long, optionIndex: Int) { handler.votePoll(postId, optionIndex) }
}
