/*
 * Menu-item handler for blocking that closes the menu synchronously, then launches BlockUserTask
 * so the click returns at once.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository

internal class BlockUserAction(
    private val scope: CoroutineScope,
    private val menuExpanded: MutableState<Boolean>,
    private val repository: SellaVikRepository,
    private val resolvedUserId: Long,
    private val onShowMessage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        // The job is a child of scope, so cancelling scope also cancels a block request in flight.
        scope.launch {
            BlockUserTask(repository, resolvedUserId, onShowMessage).run()
        }
    }
}
