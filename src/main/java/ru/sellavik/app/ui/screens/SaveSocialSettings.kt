/*
 * Saves the social-link settings and must be called from a coroutine the caller owns. It raises
 * isSaving during the request. On success it replaces social in the shared state and returns
 * to HOME; otherwise it shows the failure's message or a fallback.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SocialLinksSettings

internal suspend fun saveSocialSettings(
    repository: SellaVikRepository,
    settings: SocialLinksSettings,
    isSaving: MutableState<Boolean>,
    onShowMessage: (String) -> Unit,
    data: MutableState<FullAccountSettings>,
    section: MutableState<SettingsSection>
) {
    isSaving.value = true
    val result = repository.saveSocialLinks(settings)
    if (result.isSuccess) {
        data.value = data.value.copy(social = settings)
        onShowMessage("Соцсети сохранены")
        section.value = SettingsSection.HOME
    }
    result.exceptionOrNull()?.let { onShowMessage(it.message ?: "Ошибка") }
    isSaving.value = false
}
