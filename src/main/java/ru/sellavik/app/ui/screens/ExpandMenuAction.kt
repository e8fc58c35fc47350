/*
 * Function object that opens the menu by setting menuExpanded to true.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ExpandMenuAction(private val menuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = true
    }
}
