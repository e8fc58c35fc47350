/*
 * Saves account privacy settings as an (AccountPrivacySettings) -> Unit callback. Each invoke
 * launches a coroutine that raises the saving flag and calls saveFullPrivacy. On success it copies
 * the settings into the shared data and returns to the home section; a failure only produces a
 * message.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.AccountPrivacySettings
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository

internal class PrivacySaveHandler(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isSavingState: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val dataState: MutableState<FullAccountSettings>,
    private val sectionState: MutableState<SettingsSection>
) : (AccountPrivacySettings) -> Unit {
    override fun invoke(priv: AccountPrivacySettings) {
        scope.launch {
            isSavingState.value = true
            val r = repository.saveFullPrivacy(priv)
            // Local state changes only after the repository reports success, so a failed save
            // leaves the displayed privacy unchanged.
            if (r.isSuccess) {
                dataState.value = dataState.value.copy(
                    privacy = priv
                )
                onShowMessage("Приватность обновлена")
                sectionState.value = SettingsSection.HOME
            }
            // Runs independently of the success branch; a failure whose message is null shows the
            // generic fallback text.
            r.exceptionOrNull()?.let { onShowMessage(it.message ?: "Ошибка") }
            // Cleared after either outcome of the returned Result.
            isSavingState.value = false
        }
    }
}
