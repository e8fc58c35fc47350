/*
 * Function object that closes the menu by setting menuExpanded to false.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CollapseMenuAction(private val menuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}
