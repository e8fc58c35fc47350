/*
 * Sends the full name, message and video for user verification. The saving flag is raised and
 * lowered through a callback, not held state. Success clears the form and calls onSubmitted.
 * Failure shows an error and leaves the form intact.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.SellaVikRepository

internal class VerificationSubmitAction(
    private val onSetSaving: (Boolean) -> Unit,
    private val repository: SellaVikRepository,
    private val videoUri: Uri,
    private val verifyFullName: MutableState<String>,
    private val verifyMsg: MutableState<String>,
    private val onSubmitted: () -> Unit,
    private val verifyVideoUri: MutableState<Uri?>,
    private val onShowMessage: (String) -> Unit,
) {
    suspend fun run() {
        onSetSaving(true)
        // The video goes in as the videoUri passed to the constructor, not as the current value of
        // verifyVideoUri.
        repository.verifyUser(
            verifyFullName.value,
            verifyMsg.value,
            videoUri,
        ).onSuccess {
            // The form is reset only on success, so after a failed submit the typed text and
            // chosen video are kept.
            verifyFullName.value = ""
            verifyMsg.value = ""
            verifyVideoUri.value = null
            // No message is shown on success here; any follow-up is left to onSubmitted.
            onSubmitted()
        }.onFailure { onShowMessage(it.message ?: "Ошибка отправки") }
        onSetSaving(false)
    }
}
