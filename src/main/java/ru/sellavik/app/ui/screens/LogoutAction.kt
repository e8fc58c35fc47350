/*
 * Click handler that starts a logout in a new coroutine on the given scope.
 */
package ru.sellavik.app.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository

internal class LogoutAction(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val onLoggedOut: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // onLoggedOut runs only after logout returns, and it is skipped if logout throws.
        scope.launch {
            repository.logout()
            onLoggedOut()
        }
    }
}
