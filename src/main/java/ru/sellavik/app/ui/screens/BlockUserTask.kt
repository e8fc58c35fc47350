/*
 * Asks the repository to block the user, then shows the returned success text or the error
 * message, with a generic fallback.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.SellaVikRepository

internal class BlockUserTask(
    private val repository: SellaVikRepository,
    private val resolvedUserId: Long,
    private val onShowMessage: (String) -> Unit,
) {
    suspend fun run() {
        repository.blockUser(resolvedUserId)
            .onSuccess { onShowMessage(it) }
            .onFailure { onShowMessage(it.message ?: "Ошибка") }
    }
}
