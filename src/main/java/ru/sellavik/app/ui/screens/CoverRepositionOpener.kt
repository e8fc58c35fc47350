/*
 * Sets showCoverReposition to true. This callback never sets it back to false.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CoverRepositionOpener(
    private val showCoverReposition: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCoverReposition.value = true
    }
}
