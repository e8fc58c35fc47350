/*
 * Sets verified to "2" (request pending) in the local settings state and shows a message. It makes no
 * repository call, so only the in-memory copy changes.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.FullAccountSettings

internal class VerificationRequestAction(
    private val onShowMessage: (String) -> Unit,
    private val dataState: MutableState<FullAccountSettings>,
) : () -> Unit {
    override fun invoke() {
        dataState.value = dataState.value.copy(
            verified = "2",
        )
        onShowMessage("Заявка на верификацию отправлена")
    }
}
