/*
 * Turns a social-links save into a plain (SocialLinksSettings) -> Unit callback that UI code can
 * pass around. Each call launches a coroutine in the held scope and hands the links, the saving
 * flag, message callback, settings state and section state to saveSocialSettings.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SocialLinksSettings

internal class SettingsSocialLinksAction(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isSaving: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val data: MutableState<FullAccountSettings>,
    private val section: MutableState<SettingsSection>,
) : (SocialLinksSettings) -> Unit {
    override fun invoke(social: SocialLinksSettings) {
        // invoke returns at once and the save runs asynchronously, so two quick calls start two
        // separate saves.
        scope.launch {
            saveSocialSettings(repository, social, isSaving, onShowMessage, data, section)
        }
    }
}
