/*
 * Saves the edited profile fields, and the class itself is a function of seven strings, so a
 * screen can take it as its save callback. Each call runs in the given scope and raises isSaving
 * while the repository call is pending. The shared settings state is written only after a
 * successful save.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository

internal class SaveProfileAction(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isSaving: MutableState<Boolean>,
    private val data: MutableState<FullAccountSettings>,
    private val onShowMessage: (String) -> Unit,
    private val section: MutableState<SettingsSection>
) : (String, String, String, String, String, String, String) -> Unit {
    /**
     * Arguments arrive in this order: first name, last name, username, email, about, website,
     * gender. Swapping any two changes what is saved.
     */
    override fun invoke(firstName: String, lastName: String, username: String, email: String, about: String, website: String, gender: String) {
        scope.launch {
            isSaving.value = true
            // City and country are kept from the current settings
            val result = repository.saveFullProfile(
                firstName = firstName, lastName = lastName, username = username,
                email = email, about = about, website = website,
                city = data.value.city,
                countryId = data.value.countryId,
                gender = gender
            )
            if (result.isSuccess) {
                data.value = data.value.copy(firstName = firstName, lastName = lastName, username = username, email = email, about = about, website = website, gender = gender)
                onShowMessage("Профиль сохранён")
                section.value = SettingsSection.HOME
            }
            // A successful result has no exception, so each save shows exactly one message:
            // success text or the error.
            result.exceptionOrNull()?.let { onShowMessage(it.message ?: "Ошибка") }
            isSaving.value = false
        }
    }
}
