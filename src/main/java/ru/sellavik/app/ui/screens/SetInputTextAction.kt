/*
 * Callback that stores each new text-field value in the shared inputText state, so the screen
 * recomposes.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SetInputTextAction(
    private val inputText: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        val inputText = inputText
        inputText.value = it
    }
}
