/*
 * Sends a profile report with empty details and reports the result through onShowMessage: a fixed
 * confirmation text on success, otherwise the error's message or a fixed fallback text.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.SellaVikRepository

internal suspend fun reportProfileFromScreen(
    repository: SellaVikRepository,
    resolvedUserId: Long,
    reason: String,
    onShowMessage: (String?) -> Unit
) {
    val reportResult = repository.reportProfile(resolvedUserId, reason = reason, comment = "")
    if (reportResult.isSuccess) {
        onShowMessage("\u0416\u0430\u043b\u043e\u0431\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0430")
    }
    reportResult.getOrElse { error ->
        onShowMessage(error.message ?: "\u041e\u0448\u0438\u0431\u043a\u0430")
    }
}
