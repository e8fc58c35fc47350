/*
 * Adapts sendRecordedVoice to a no-argument callback by capturing, at construction, the recorder,
 * player, coroutine scope, repository, recipient id and the screen's shared MutableState objects.
 * The same state instances are passed on, so whatever sendRecordedVoice writes to isSending,
 * messages, isLoading, errorText or hasMoreOlder is seen by the composables reading them. invoke
 * does not suspend; the scope is only handed over, and the call returns as soon as
 * sendRecordedVoice does.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.ui.components.VoicePlayerController
import ru.sellavik.app.ui.components.VoiceRecorderController

internal class SendRecordedVoiceAction(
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
