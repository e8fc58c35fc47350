/*
 * Adapts slug selection into a plain (String) -> Unit callback. Each invoke launches a coroutine
 * in the given scope and passes the slug to SettingsScreenSaveLanguage, together with the shared saving flag,
 * message sink, settings data and section state.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository

internal class SlugSelectHandler(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isSavingState: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val dataState: MutableState<FullAccountSettings>,
    private val sectionState: MutableState<SettingsSection>
) : (String) -> Unit {
    override fun invoke(slug: String) {
        // Work runs asynchronously, so invoke returns before the save finishes, and quick
        // repeated calls start overlapping coroutines.
        scope.launch {
            SettingsScreenSaveLanguage(
                repository = repository,
                slug = slug,
                isSaving = isSavingState,
                onShowMessage = onShowMessage,
                data = dataState,
                section = sectionState
            )()
        }
    }
}
