/*
 * Saves the chosen language slug to the account: raises the saving flag, calls the repository,
 * then on success updates the cached settings, confirms and returns home; on failure it shows the
 * error text.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository

internal class SettingsScreenSaveLanguage(
    private val repository: SellaVikRepository,
    private val slug: String,
    private val isSaving: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val data: MutableState<FullAccountSettings>,
    private val section: MutableState<SettingsSection>,
) {
    suspend operator fun invoke() {
        isSaving.value = true
        repository.saveAccountLanguage(slug)
            .onSuccess {
                // copy keeps every other field of the loaded settings and replaces only the
                // language, so the screen shows the new language without reloading.
                data.value = data.value.copy(language = slug)
                onShowMessage("Язык обновлён")
                section.value = SettingsSection.HOME
            }
            .onFailure { onShowMessage(it.message ?: "Ошибка") }
        isSaving.value = false
    }
}
