/*
 * Dismiss action that sets the delete candidate to null without deleting anything.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.ChatMessageItem

private class ClearDeleteCandidate(
    private val deleteCandidate: MutableState<ChatMessageItem?>
) : () -> Unit {
    override fun invoke() {
        deleteCandidate.value = null
    }
}
