/*
 * Saves NotifPrefs in a coroutine and sets isSaving around the repository call. On success it
 * copies the prefs into the shared settings state, shows a message and returns the section to
 * HOME. On failure it shows the error text, or a fixed fallback when the error has none.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.NotifPrefs
import ru.sellavik.app.data.SellaVikRepository

internal class EmailNotifsSaveHandler(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isSaving: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val dataState: MutableState<FullAccountSettings>,
    private val sectionState: MutableState<SettingsSection>,
) : (NotifPrefs) -> Unit {
    override fun invoke(prefs: NotifPrefs) {
        scope.launch {
            isSaving.value = true
            repository.saveAccountNotifs(true, prefs).onSuccess {
                // The state changes only inside onSuccess, so a failed save leaves the shown
                // settings as they were.
                dataState.value = dataState.value.copy(
                    enotifs = prefs,
                )
                onShowMessage("Email-уведомления сохранены")
                sectionState.value = SettingsSection.HOME
            }.onFailure { onShowMessage(it.message ?: "Ошибка") }
            // This runs after either branch, so the flag clears on success and on a returned
            // failure.
            isSaving.value = false
        }
    }
}
