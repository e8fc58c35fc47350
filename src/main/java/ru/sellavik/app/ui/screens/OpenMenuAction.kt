/*
 * Action that expands the menu by setting menuExpanded to true.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

private class OpenMenuAction(
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = true
    }
}
