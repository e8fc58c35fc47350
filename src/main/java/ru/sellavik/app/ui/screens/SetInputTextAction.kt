/*
 * Callback that stores each new text-field value in the shared inputText state, so the screen
 * recomposes.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SetInputTextAction(
    private val inputText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        inputText.value = text
    }
}
