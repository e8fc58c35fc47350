/*
 * Click handler that runs acceptFollowRequest in a new coroutine on the given scope, so the
 * suspending repository call happens off the click path and under that scope's lifetime.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem

class AcceptFollowRequestClick(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val reqId: Long,
    private val onShowMessage: (String) -> Unit,
    private val followRequests: MutableState<List<PersonItem>>,
) : () -> Unit {

    override operator fun invoke() {
        // launch returns at once, so invoke ends before the repository answers; the list and
        // message change later, from inside the coroutine.
        scope.launch {
            acceptFollowRequest(
                repository = repository,
                reqId = reqId,
                onShowMessage = onShowMessage,
                followRequests = followRequests
            )
        }
    }

}
