/*
 * Reply-field change callback that writes each new text straight into the shared reply state.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ThreadReplyTextChange(
    private val replyText: MutableState<String>,
    ) : Function1<String, Unit> {

    override fun invoke(it: String) {
        replyText.value = it
    }
}
