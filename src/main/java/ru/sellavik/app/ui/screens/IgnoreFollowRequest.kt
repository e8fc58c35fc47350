/*
 * Asks the repository to ignore a request; success removes it from the list without a message, and
 * failure shows an error text.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem

suspend fun ignoreFollowRequest(
    repository: SellaVikRepository,
    reqId: Long,
    followRequests: MutableState<List<PersonItem>>,
    onShowMessage: (String) -> Unit,
) {
    // Matching uses offsetId when present, else id, the same rule as RequestKey, so reqId must be
    // the value that rule yields.
    repository.ignoreFollowRequest(reqId).fold(onSuccess = {
        followRequests.value = followRequests.value.filter { p -> (p.offsetId ?: p.id) != reqId }
    }, onFailure = { e ->
        onShowMessage(e.message ?: "\u041e\u0448\u0438\u0431\u043a\u0430")
    })
}
