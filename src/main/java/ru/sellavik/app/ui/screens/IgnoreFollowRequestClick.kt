/*
 * Click handler that runs ignoreFollowRequest in a new coroutine on the given scope, so the
 * suspending repository call happens off the click path and under that scope's lifetime.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem

class IgnoreFollowRequestClick(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val reqId: Long,
    private val followRequests: MutableState<List<PersonItem>>,
    private val onShowMessage: (String) -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        // launch returns at once, so invoke ends before the repository answers; the list or error
        // text changes later, from inside the coroutine.
        scope.launch {
            ignoreFollowRequest(
                repository = repository,
                reqId = reqId,
                followRequests = followRequests,
                onShowMessage = onShowMessage
            )
        }
    }

}
