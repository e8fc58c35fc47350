/*
 * Saves notification preferences as a (NotifPrefs) -> Unit callback, using the same sequence as
 * the privacy handler. It sets the saving flag and calls the repository. On success it updates the
 * shared data and goes back to HOME, then reports any error and clears the flag.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.NotifPrefs
import ru.sellavik.app.data.SellaVikRepository

internal class SiteNotifsSaveHandler(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isSavingState: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val dataState: MutableState<FullAccountSettings>,
    private val sectionState: MutableState<SettingsSection>
) : (NotifPrefs) -> Unit {
    override fun invoke(prefs: NotifPrefs) {
        scope.launch {
            isSavingState.value = true
            // The first argument is always false here; only prefs varies between calls.
            val r = repository.saveAccountNotifs(false, prefs)
            if (r.isSuccess) {
                // Only the notifs field is replaced; copy keeps the rest of FullAccountSettings as
                // it was.
                dataState.value = dataState.value.copy(notifs = prefs)
                onShowMessage("Настройки уведомлений сохранены")
                sectionState.value = SettingsSection.HOME
            }
            r.exceptionOrNull()?.let { onShowMessage(it.message ?: "Ошибка") }
            isSavingState.value = false
        }
    }
}
