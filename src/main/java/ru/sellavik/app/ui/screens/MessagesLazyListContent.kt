/*
 * Builds the chat's lazy list: an optional button at the top that loads older messages, then one
 * row per message keyed by its id. All state lives in MutableState objects shared with the screen,
 * so this list follows their current values. Row callbacks only write the chosen message or URL
 * into shared state for other code to act on. Loading older messages runs in the given scope and
 * prepends the older page.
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
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // When hasMoreOlder is false no button item is emitted, so the list starts directly with
        // the first message.
        if (hasMoreOlder.value) {
            lazyColumn.item {
                LoadOlderItem(scope, messages, isLoadingOlder, repository, userId, hasMoreOlder, onShowMessage)
            }
        }
        val messagesSnapshot = messages.value
        // Compose requires item keys to be unique, so two messages with the same id in
        // messagesSnapshot would fail here; stable keys also let rows keep their state when the
        // list is reordered or extended.
        lazyColumn.items(
            count = messagesSnapshot.size,
            key = ItemKeyFunction(MessageKey, messagesSnapshot)
        ) { index ->
            with(ChatMessageItemContent(messagesSnapshot, deleteCandidate, voicePlayer, fullscreenImageUrl, mediaPlayerUrl)) {
                invoke(index)
            }
        }
    }
}
