/*
 * Packs a reply send into a plain no-argument function object, so a click handler can hold one
 * instance that launches sendReply with this screen's shared states each time it is called.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.ThreadData

internal class ReplySendAction(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val threadId: Long,
    private val isSending: MutableState<Boolean>,
    private val replyText: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val thread: MutableState<ThreadData?>,
    private val onShowMessage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        send()
    }

    /**
     * Every call starts a new coroutine in scope, and the returned Job is dropped, so only scope
     * cancellation can stop it.
     */
    private fun send() = scope.launch {
        sendReply(repository, threadId, isSending, replyText, scope, isLoading, thread, onShowMessage)
    }
}
