/*
 * Asks the repository to accept a request and reports the result through onShowMessage.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem

suspend fun acceptFollowRequest(
    repository: SellaVikRepository,
    reqId: Long,
    onShowMessage: (String) -> Unit,
    followRequests: MutableState<List<PersonItem>>,
) {
    // Success drops every entry whose offsetId, or id when that is null, equals reqId, then shows
    // a fixed text; failure shows the exception message or a fixed fallback.
    repository.acceptFollowRequest(reqId).fold(onSuccess = {
        followRequests.value = followRequests.value.filter { p -> (p.offsetId ?: p.id) != reqId }
        onShowMessage("\u0417\u0430\u044f\u0432\u043a\u0430 \u043f\u0440\u0438\u043d\u044f\u0442\u0430")
    }, onFailure = { e ->
        onShowMessage(e.message ?: "\u041e\u0448\u0438\u0431\u043a\u0430")
    })
}
