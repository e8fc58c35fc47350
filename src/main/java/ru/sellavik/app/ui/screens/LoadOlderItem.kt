/*
 * Renders the list row that lets the user page back to older messages. While isLoadingOlder is
 * true it shows a small spinner; otherwise it shows a button whose click passes the same scope,
 * repository, user id and state holders to loadOlderMessages. This composable only reads
 * isLoadingOlder, so switching between spinner and button depends on whatever code sets that flag.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository

@Composable
internal fun LoadOlderItem(
    scope: CoroutineScope,
    messages: MutableState<List<ChatMessageItem>>,
    isLoadingOlder: MutableState<Boolean>,
    repository: SellaVikRepository,
    userId: Long,
    hasMoreOlder: MutableState<Boolean>,
    onShowMessage: (String) -> Unit
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Reading isLoadingOlder.value here ties this item to that state, so changing the flag
        // recomposes it and swaps the spinner and the button.
        if (isLoadingOlder.value) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        } else {
            OutlinedButton(
                onClick = {
                    loadOlderMessages(
                        scope = scope,
                        messages = messages,
                        isLoadingOlder = isLoadingOlder,
                        repository = repository,
                        userId = userId,
                        hasMoreOlder = hasMoreOlder,
                        onShowMessage = onShowMessage
                    )
                }
            ) {
                // The Russian label means load earlier messages.
                Text("Загрузить более ранние")
            }
        }
    }
}
