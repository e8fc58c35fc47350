/*
 * Action that collapses the menu by setting menuExpanded to false.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

private class CloseMenuAction(
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}
