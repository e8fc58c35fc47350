/*
 * Sends the trimmed text from the chat input as a message when invoked, so an instance can be
 * passed directly as a click handler. It launches a coroutine in the given scope that raises
 * isSending and calls the repository. If the call returns an item, the item is appended, the input
 * is cleared and the list scrolls to the item. If it returns no item, the conversation is reloaded
 * from scratch. Failures go to onShowMessage.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository

private class ChatSendAction(
    private val scope: CoroutineScope,
    private val inputText: MutableState<String>,
    private val repository: SellaVikRepository,
    private val userId: Long,
    private val isSending: MutableState<Boolean>,
    private val listState: LazyListState,
    private val messages: MutableState<List<ChatMessageItem>>,
    private val isLoading: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val hasMoreOlder: MutableState<Boolean>,
    private val onUnauthorized: () -> Unit,
    private val onShowMessage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val messageText = inputText.value.trim()
        // Blank or whitespace-only input returns early, so no coroutine starts and isSending is
        // untouched.
        if (messageText.isEmpty()) {
            return
        }
        scope.launch {
            isSending.value = true
            val sent = repository.sendMessage(userId, messageText, null)
            sent.onSuccess { item ->
                if (item != null) {
                    // Append the sent message, keeping message ids unique
                    messages.value = (messages.value + item).distinctBy { it.id }
                    // Only this branch clears the input, so after a failure or a null item the
                    // typed text remains.
                    inputText.value = ""
                    listState.animateScrollToItem(messages.value.lastIndex)
                } else {
                    // A success without an item is handled by refetching the whole list with replace
                    // = true rather than patching it locally.
                    fetchMessages(
                        repository = repository,
                        userId = userId,
                        isLoading = isLoading,
                        listState = listState,
                        errorText = errorText,
                        messages = messages,
                        hasMoreOlder = hasMoreOlder,
                        onUnauthorized = onUnauthorized,
                        replace = true,
                    )
                }
            }
            sent.onFailure { error ->
                onShowMessage(error.message ?: "Не удалось отправить сообщение")
            }
            // This runs after either outcome, so the send button leaves its spinner state.
            isSending.value = false
        }
    }
}
