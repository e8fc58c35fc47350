/*
 * Deletes the account using the password held in shared state. On success it hides the
 * confirmation dialog and hands control to the caller's callback; otherwise it shows the error
 * text, falling back to a fixed message.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.SellaVikRepository

internal class SecurityTabDeleteAccount(
    private val repository: SellaVikRepository,
    private val deletePass: MutableState<String>,
    private val onAccountDeleted: () -> Unit,
    private val showDeleteDialog: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
) {
    suspend operator fun invoke() {
        repository.deleteAccount(deletePass.value)
            .onSuccess {
                showDeleteDialog.value = false
                onAccountDeleted()
            }
            .onFailure { onShowMessage(it.message ?: "Неверный пароль") }
    }
}
