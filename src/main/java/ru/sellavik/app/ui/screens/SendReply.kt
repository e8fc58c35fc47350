/*
 * Publishes the reply text to the given thread and, on success, clears the text and reloads the
 * thread through loadThread. isSending is true while the publish call runs.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.ThreadData

internal suspend fun sendReply(
    repository: SellaVikRepository,
    threadId: Long,
    isSending: MutableState<Boolean>,
    replyText: MutableState<String>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    thread: MutableState<ThreadData?>,
    onShowMessage: (String) -> Unit,
) {
    isSending.value = true
    val res = repository.publishPost(replyText.value, threadId)
    if (res.isSuccess) {
        // Cleared only after success, so a failed send keeps the typed text.
        replyText.value = ""
        loadThread(
            scope = scope,
            repository = repository,
            threadId = threadId,
            isLoading = isLoading,
            thread = thread,
            onShowMessage = onShowMessage,
        )
    }
    // Shows the error's message, or a fixed fallback text when it has none; nothing is shown on
    // success.
    res.exceptionOrNull()?.let { e ->
        onShowMessage(e.message ?: "Ошибка отправки ответа")
    }
    isSending.value = false
}
