/*
 * Saves the city and country through a callback that takes the city, the country id and the
 * country name. The repository call used takes the whole profile, so every other field is read
 * from the current settings state and resent. Whatever that state holds at call time is what gets
 * saved for those fields.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository

internal class SaveCityAction(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isSaving: MutableState<Boolean>,
    private val data: MutableState<FullAccountSettings>,
    private val onShowMessage: (String) -> Unit,
    private val section: MutableState<SettingsSection>
) : (String, Int, String) -> Unit {
    override fun invoke(city: String, countryId: Int, countryName: String) {
        scope.launch {
            isSaving.value = true
            // The rest of the profile is resent unchanged
            val result = repository.saveFullProfile(
                firstName = data.value.firstName, lastName = data.value.lastName, username = data.value.username,
                email = data.value.email, about = data.value.about, website = data.value.website,
                city = city, countryId = countryId, gender = data.value.gender
            )
            if (result.isSuccess) {
                // countryName is not sent to the repository; it is only kept in local state beside
                // countryId.
                data.value = data.value.copy(city = city, countryId = countryId, countryName = countryName)
                onShowMessage("Город и страна сохранены")
                section.value = SettingsSection.HOME
            }
            result.exceptionOrNull()?.let { onShowMessage(it.message ?: "Ошибка") }
            isSaving.value = false
        }
    }
}
