/*
 * Click handler that only sets the shared showCoverReposition flag to true, and never resets it.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowCoverRepositionAction(
    private val showCoverReposition: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCoverReposition.value = true
    }
}
