/*
 * Callback that hides the delete-account dialog by clearing its shared visibility flag.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SecurityTabCloseDeleteDialog(
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
    }
}
