/*
 * Holds the same kind of captured recorder, player, scope, repository, recipient id and shared
 * state as SendRecordedVoiceAction and forwards them unchanged to sendRecordedVoice, so a retry
 * makes exactly the same call. Being a separate class, it can be wired to a different control
 * while keeping identical behaviour. Writes made by sendRecordedVoice land in the screen's
 * MutableState objects, and invoke itself does not suspend because the scope is only passed
 * through.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.ui.components.VoicePlayerController
import ru.sellavik.app.ui.components.VoiceRecorderController

internal class SendRecordedVoiceRetryAction(
    private val voiceRecorder: VoiceRecorderController,
    private val onShowMessage: (String) -> Unit,
    private val voicePlayer: VoicePlayerController,
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val userId: Long,
    private val isSending: MutableState<Boolean>,
    private val listState: LazyListState,
    private val messages: MutableState<List<ChatMessageItem>>,
    private val isLoading: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val hasMoreOlder: MutableState<Boolean>,
    private val onUnauthorized: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        sendRecordedVoice(
            voiceRecorder = voiceRecorder,
            onShowMessage = onShowMessage,
            voicePlayer = voicePlayer,
            scope = scope,
            repository = repository,
            userId = userId,
            isSending = isSending,
            listState = listState,
            messages = messages,
            isLoading = isLoading,
            errorText = errorText,
            hasMoreOlder = hasMoreOlder,
            onUnauthorized = onUnauthorized
        )
    }
}
