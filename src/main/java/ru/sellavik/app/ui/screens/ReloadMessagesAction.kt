/*
 * Menu action that reloads a user's chat: it closes the menu, then calls fetchMessages in a
 * coroutine on the given scope. It passes along the screen's shared state holders, from the
 * loading flag and error text to the message list and the older-page flag, together with the list
 * state and the unauthorized callback.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository

private class ReloadMessagesAction(
    private val scope: CoroutineScope,
    private val menuExpanded: MutableState<Boolean>,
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
        // The menu collapses synchronously before the coroutine starts, so it closes at once even
        // when the reload takes time.
        menuExpanded.value = false
        scope.launch {
            // All arguments come unchanged from the constructor except replace, which is fixed to
            // true for this reload.
            fetchMessages(
                repository = repository,
                userId = userId,
                isLoading = isLoading,
                listState = listState,
                errorText = errorText,
                messages = messages,
                hasMoreOlder = hasMoreOlder,
                onUnauthorized = onUnauthorized,
                replace = true
            )
        }
    }
}
