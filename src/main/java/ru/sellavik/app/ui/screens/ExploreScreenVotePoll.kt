/*
 * Relays a poll vote: the post id and option index go unchanged to votePoll.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.ui.components.PostActionHandler

internal class ExploreScreenVotePoll(
    private val handler: PostActionHandler,
) : (Long, Int) -> Unit {

    override fun invoke(postId: Long, optionIndex: Int) {
        handler.votePoll(postId, optionIndex)
    }
}
