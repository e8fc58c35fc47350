/*
 * Confirm action for a message-delete dialog that first clears the pending candidate, then deletes
 * the message in a coroutine on the given scope.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository

private class ConfirmMessageDelete(
    private val scope: CoroutineScope,
    private val deleteCandidate: MutableState<ChatMessageItem?>,
    private val repository: SellaVikRepository,
    private val item: ChatMessageItem,
    private val messages: MutableState<List<ChatMessageItem>>,
    private val onShowMessage: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The candidate is cleared before the launch, so the dialog closes at once whatever the
        // outcome.
        deleteCandidate.value = null
        scope.launch {
            val result = repository.deleteMessage(item.id)
            if (result.isSuccess) {
                // The local list changes only on success, and filtering by id drops every entry
                // with that id.
                messages.value = messages.value.filter { it.id != item.id }
            }
            // A failure goes to onShowMessage, with fixed fallback text when the exception has no
            // message.
            result.exceptionOrNull()?.let { error ->
                onShowMessage(error.message ?: "Ошибка")
            }
        }
    }
}
