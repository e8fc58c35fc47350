/*
 * Sends one text message and reconciles the shared chat state with the result. isSending stays
 * raised while the request runs. On success the input is cleared and either the returned message
 * is appended and scrolled to, or, when no item comes back, the conversation is reloaded through
 * fetchMessages. A failed result leaves the input as it was and reports the error through
 * onShowMessage.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository

private class SendTextMessageAction(
    private val repository: SellaVikRepository,
    private val userId: Long,
    private val txt: String,
    private val isSending: MutableState<Boolean>,
    private val listState: LazyListState,
    private val inputText: MutableState<String>,
    private val messages: MutableState<List<ChatMessageItem>>,
    private val isLoading: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val hasMoreOlder: MutableState<Boolean>,
    private val onUnauthorized: () -> Unit,
    private val onShowMessage: (String) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isSending.value = true
        val result = repository.sendMessage(
            userId = userId,
            text = txt,
            imageUri = null
        )
        val sendError = result.exceptionOrNull()
        if (result.isSuccess) {
            val messageDto = result.getOrNull()
            // Cleared only on success, so the text of a failed send stays in the field.
            inputText.value = ""

            if (messageDto != null) {
                // distinctBy keeps the first occurrence, so an id already present adds nothing:
                // ids [5, 7] plus 7 stay [5, 7], plus 8 become [5, 7, 8]; this keeps the list keys
                // unique.
                val uniqueMessagesById = (messages.value + messageDto)
                    .distinctBy { chatMessage: ChatMessageItem -> chatMessage.id }

                messages.value = uniqueMessagesById
                // lastIndex is read after the assignment, so with [5, 7, 8] it is 2; the list
                // cannot be empty here.
                messages.value.lastIndex.let { index ->
                    listState.animateScrollToItem(index)
                }
            } else {
                // The server accepted the message but returned no item, so reload the conversation.
                fetchMessages(
                    repository = repository,
                    userId = userId,
                    isLoading = isLoading,
                    listState = listState,
                    errorText = errorText,
                    messages = messages,
                    hasMoreOlder = hasMoreOlder,
                    onUnauthorized = onUnauthorized,
                    scrollToBottom = true
                )
            }
        }
        if (sendError != null) {
            // A fixed fallback text is shown when the exception carries no message.
            onShowMessage(sendError.message ?: "Ошибка отправки")
        }
        // Reached on both the success and failure paths.
        isSending.value = false
    }
}
