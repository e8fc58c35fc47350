/*
 * Performs one password change: raises the saving flag, passes both entered passwords to the
 * repository, shows a result message, then lowers the flag on either outcome.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.SellaVikRepository

internal class SecurityTabChangePassword(
    private val onSetSaving: (Boolean) -> Unit,
    private val repository: SellaVikRepository,
    private val oldPass: MutableState<String>,
    private val newPass: MutableState<String>,
    private val onShowMessage: (String) -> Unit,
) {
    suspend operator fun invoke() {
        onSetSaving(true)
        repository.changePassword(
            oldPass.value,
            newPass.value,
        )
            .onSuccess {
                // Fields are cleared only on success, so a failed attempt keeps what the user
                // typed.
                oldPass.value = ""
                newPass.value = ""
                onShowMessage("Пароль успешно изменён")
            }
            .onFailure { onShowMessage(it.message ?: "Ошибка смены пароля") }
        onSetSaving(false)
    }
}
