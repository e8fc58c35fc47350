/*
 * Wraps reloadSettings as a no-argument callback, capturing the scope, the repository and the
 * loading, error and data states, so a retry control can rerun the load against the same shared
 * state.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository

internal class SettingsScreenReload(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isLoading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val data: MutableState<FullAccountSettings>,
) : () -> Unit {
    override fun invoke() {
        reloadSettings(scope, repository, isLoading, loadError, data)
    }
}
