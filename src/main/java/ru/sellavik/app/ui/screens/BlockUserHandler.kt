/*
 * Handles a user id from the blocked-users list. Invoke launches a coroutine that sets the saving
 * flag around repository.blockUser(uid) and, on success, drops that id from the shared
 * blockedUsers list.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository

internal class BlockUserHandler(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isSavingState: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val dataState: MutableState<FullAccountSettings>
) : (Long) -> Unit {
    override fun invoke(uid: Long) {
        scope.launch {
            isSavingState.value = true
            val r = repository.blockUser(uid)
            if (r.isSuccess) {
                // The filter rebuilds the list without every entry whose id equals uid; for
                // example, ids [3, 7, 9] with uid 7 leave [3, 9]. The current section is not
                // changed.
                dataState.value = dataState.value.copy(blockedUsers = dataState.value.blockedUsers.filter { it.id != uid })
                onShowMessage("Пользователь разблокирован")
            }
            r.exceptionOrNull()?.let { onShowMessage(it.message ?: "Ошибка") }
            isSavingState.value = false
        }
    }
}
