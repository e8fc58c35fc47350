/*
 * Turns the suspend account deletion into a plain no-argument callback that a click handler can
 * take. Each call starts a new coroutine in the given scope and builds a fresh deletion runner
 * over the same shared state.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository

internal class SecurityTabDeleteAccountLauncher(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val deletePass: MutableState<String>,
    private val onAccountDeleted: () -> Unit,
    private val showDeleteDialog: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            SecurityTabDeleteAccount(repository, deletePass, onAccountDeleted, showDeleteDialog, onShowMessage)()
        }
    }
}
