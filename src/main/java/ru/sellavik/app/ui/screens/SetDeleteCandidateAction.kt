/*
 * Click callback that stores one message as the pending delete candidate in shared state; it
 * deletes nothing itself.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.ChatMessageItem

internal class SetDeleteCandidateAction(
    private val msg: ChatMessageItem,
    private val deleteCandidate: MutableState<ChatMessageItem?>
) : () -> Unit {

    override fun invoke() {
        deleteCandidate.value = msg
    }
}
