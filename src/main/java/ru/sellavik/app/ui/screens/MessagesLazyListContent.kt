/*
 * Builds the chat's lazy list: an optional button at the top that loads older messages, then one
 * row per message keyed by its id. All state lives in MutableState objects shared with the screen,
 * so this list follows their current values. Row callbacks only write the chosen message or URL
 * into shared state for other code to act on. Loading older messages runs in the given scope and
 * replaces the whole list with the sorted result.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.ui.components.VoicePlayerController

private class MessagesLazyListContent(
    private val hasMoreOlder: MutableState<Boolean>,
    private val isLoadingOlder: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<ChatMessageItem>>,
    private val repository: SellaVikRepository,
    private val userId: Long,
    private val onShowMessage: (String) -> Unit,
    private val deleteCandidate: MutableState<ChatMessageItem?>,
    private val voicePlayer: VoicePlayerController,
    private val fullscreenImageUrl: MutableState<String?>,
    private val mediaPlayerUrl: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // When hasMoreOlder is false no button item is emitted, so the list starts directly with
        // the first message.
        if (hasMoreOlder.value) {
            lazyColumn.item {
                val isLoading = isLoadingOlder.value
                val scope = scope
                val messages = messages
                val repository = repository
                val userId = userId
                val hasMoreOlder = hasMoreOlder
                val onShowMessage = onShowMessage
                TextButton(
                    enabled = !isLoading,
                    onClick = {
                        scope.launch {
                            // The list is read at click time, inside the coroutine, not taken from
                            // the snapshot made when the button was composed.
                            val currentMessages = messages.value
                            val loadedOlder = loadOlderMessages(
                                repository = repository,
                                userId = userId,
                                messages = currentMessages,
                                hasMoreOlder = hasMoreOlder,
                                onShowMessage = onShowMessage
                            )
                            messages.value = sortedMessages(loadedOlder)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = loadOlderButtonText(isLoadingOlder.value),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
        val messagesSnapshot = messages.value
        // Compose requires item keys to be unique, so two messages with the same id in
        // messagesSnapshot would fail here; stable keys also let rows keep their state when the
        // list is reordered or extended.
        lazyColumn.items(
            items = messagesSnapshot,
            key = { message -> message.id }
        ) { message ->
            MessageListRow(
                message = message,
                onDeleteMessage = {
                    deleteCandidate.value = it
                },
                voicePlayer = voicePlayer,
                onOpenImage = {
                    fullscreenImageUrl.value = it
                },
                onOpenLink = {
                    mediaPlayerUrl.value = it
                }
            )
        }
    }
}
