/*
 * Sends an image, given by its content Uri, as a chat message with no text, following the same
 * steps as the text send. It must be called from a coroutine because both the repository call and
 * the scroll suspend. A returned item is appended with duplicate ids dropped, and the list scrolls
 * to the end. A null item triggers a full reload, and failures go to onShowMessage.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository

internal suspend fun sendPickedImage(
    repository: SellaVikRepository,
    userId: Long,
    uri: Uri,
    isSending: MutableState<Boolean>,
    listState: LazyListState,
    messages: MutableState<List<ChatMessageItem>>,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    hasMoreOlder: MutableState<Boolean>,
    onUnauthorized: () -> Unit,
    onShowMessage: (String) -> Unit,
) {
    isSending.value = true
    val sent = repository.sendMessage(userId, null, uri)
    sent.onSuccess { item ->
        if (item != null) {
            // Append the sent message, keeping message ids unique
            val merged = (messages.value + item).distinctBy { it.id }
            messages.value = merged
            // Scrolling to lastIndex is valid here because the list holds at least the appended
            // item.
            listState.animateScrollToItem(messages.value.lastIndex)
        } else {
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
        onShowMessage(error.message ?: "Не удалось отправить фото")
    }
    isSending.value = false
}
