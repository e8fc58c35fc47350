/*
 * Draws an overflow menu for a chat's top app bar with four actions: reload the newest page of
 * history, open the author's profile, clear the chat and block the author. The caller owns every MutableState
 * passed in, so the menu writes the message list, loading flag, error text and paging flag
 * directly. Coroutines run in the caller's scope. Reload replaces the list and scrolls to its end,
 * while clear empties the list and then navigates back.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.UnauthorizedException

@Composable
internal fun RowScope.TopBarActions(
    userId: Long,
    onAuthorClick: (Long) -> Unit,
    scope: CoroutineScope,
    menuExpanded: MutableState<Boolean>,
    repository: SellaVikRepository,
    isLoading: MutableState<Boolean>,
    listState: LazyListState,
    errorText: MutableState<String?>,
    messages: MutableState<List<ChatMessageItem>>,
    hasMoreOlder: MutableState<Boolean>,
    onUnauthorized: () -> Unit,
    onShowMessage: (String) -> Unit,
    onBack: () -> Unit
) {
    Box {
        IconButton(
            onClick = { menuExpanded.value = true },
        ) {
            Icon(Icons.Filled.MoreVert, contentDescription = "Ещё")
        }
        DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
            DropdownMenuItem(
                text = { Text("Обновить чат") },
                onClick = {
                    menuExpanded.value = false
                    scope.launch {
                        isLoading.value = true
                        // The old error is reset before the request so it does not stay on screen
                        // over new results.
                        errorText.value = ""
                        try {
                            // The newest page comes oldest first and replaces the list; a full page
                            // of 30 means older history remains.
                            val result = repository.getMessages(userId).getOrThrow()
                            messages.value = result
                            hasMoreOlder.value = result.size >= 30
                            // An empty result has lastIndex -1, and coercing it to 0 keeps the
                            // scroll index non-negative.
                            listState.scrollToItem(messages.value.lastIndex.coerceAtLeast(0))
                        } catch (error: UnauthorizedException) {
                            // This case is handled before the generic Exception branch, so the
                            // caller's unauthorized callback runs and no error text is set.
                            onUnauthorized()
                        } catch (error: Exception) {
                            errorText.value = error.message ?: "Ошибка загрузки"
                        } finally {
                            // The loading flag is cleared on every path, including failures and
                            // the unauthorized case.
                            isLoading.value = false
                        }
                    }
                },
            )
            // The profile item is shown only for a positive userId, and zero or a negative id
            // hides it.
            if (userId > 0L) {
                DropdownMenuItem(
                    text = { Text("Профиль автора") },
                    onClick = {
                        menuExpanded.value = false
                        onAuthorClick(userId)
                    },
                )
            }
            DropdownMenuItem(
                text = { Text("Очистить чат") },
                onClick = {
                    menuExpanded.value = false
                    scope.launch {
                        // clearChat returns a Result, and this action does not touch isLoading or
                        // errorText.
                        repository.clearChat(userId)
                            .onSuccess {
                                messages.value = emptyList()
                                onShowMessage("Чат очищен")
                                // Going back happens only after a successful clear.
                                onBack()
                            }
                            .onFailure { onShowMessage(it.message ?: "Ошибка") }
                    }
                },
            )
            DropdownMenuItem(
                text = { Text("Заблокировать") },
                onClick = {
                    menuExpanded.value = false
                    scope.launch {
                        // On success it shows the repository's returned text and
                        // leaves the screen through onBack; on failure it stays.
                        repository.blockUser(userId)
                            .onSuccess { message ->
                                onShowMessage(message)
                                onBack()
                            }
                            .onFailure {
                                onShowMessage(it.message ?: "Не удалось выполнить действие")
                            }
                    }
                },
            )
        }
    }
}
