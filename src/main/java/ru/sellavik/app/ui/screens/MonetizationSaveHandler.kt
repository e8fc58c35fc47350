/*
 * Saves the monetization flag and subscription price in a coroutine, with isSaving set while the call
 * runs. Success writes both values into settings state, shows a message and goes back to HOME.
 * Failure only shows the error.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository

internal class MonetizationSaveHandler(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isSaving: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val dataState: MutableState<FullAccountSettings>,
    private val sectionState: MutableState<SettingsSection>,
) : (Boolean, String) -> Unit {
    override fun invoke(enabled: Boolean, price: String) {
        scope.launch {
            isSaving.value = true
            repository.saveMonetization(enabled, price).onSuccess {
                // The copy happens only after the repository reports success, so a rejected save
                // never changes the displayed values.
                dataState.value = dataState.value.copy(
                    contMonetization = if (enabled) "Y" else "N",
                    subscriptionPrice = price,
                )
                onShowMessage("Настройки монетизации сохранены")
                sectionState.value = SettingsSection.HOME
            }.onFailure { onShowMessage(it.message ?: "Ошибка") }
            isSaving.value = false
        }
    }
}
