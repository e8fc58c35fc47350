/*
 * Reply-field change callback that writes each new text straight into the shared reply state.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ThreadReplyTextChange(
    private val replyText: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(text: String) {
        replyText.value = text
    }
}
