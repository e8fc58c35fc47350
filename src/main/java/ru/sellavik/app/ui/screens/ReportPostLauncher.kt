/*
 * Exposes post reporting as a (Long, String) callback; each call launches a coroutine on the given
 * scope that sends the report and shows the result as a message.
 */
package ru.sellavik.app.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository

internal class ReportPostLauncher(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val onShowMessage: (String) -> Unit,
) : (Long, String) -> Unit {
    override fun invoke(postId: Long, reason: String) {
        scope.launch {
            val r = repository.reportPost(postId, reason, "")
            if (r.isSuccess) onShowMessage("Жалоба отправлена")
            // A failure shows the exception message, or a fallback text when that is null.
            r.exceptionOrNull()?.let { onShowMessage(it.message ?: "Ошибка") }
        }
    }
}
