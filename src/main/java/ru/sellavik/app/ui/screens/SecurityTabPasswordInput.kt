/*
 * Text-change callback that stores each typed value as the delete-confirmation password.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SecurityTabPasswordInput(
    private val deletePass: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(password: String) {
        deletePass.value = password
    }
}
