/*
 * Wraps a first-time message load as a plain no-argument callback, so a UI element can start it
 * without holding the screen's state objects. Each call launches a coroutine in the given scope
 * and passes every shared state holder to fetchMessages, with replace and scrollToBottom both set
 * to true.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository

internal class InitialLoadAction(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val userId: Long,
    private val isLoading: MutableState<Boolean>,
    private val listState: LazyListState,
    private val errorText: MutableState<String?>,
    private val messages: MutableState<List<ChatMessageItem>>,
    private val hasMoreOlder: MutableState<Boolean>,
    private val onUnauthorized: () -> Unit
) : () -> Unit {

    override fun invoke() {
        // Launching keeps invoke non-blocking, and repeated calls each start a separate coroutine.
        scope.launch {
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
                scrollToBottom = true
            )
        }
    }
}
