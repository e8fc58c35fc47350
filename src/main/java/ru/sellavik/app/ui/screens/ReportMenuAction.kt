/*
 * Menu-item handler that closes the menu first, then sets the flag that shows the report dialog.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ReportMenuAction(
    private val menuExpanded: MutableState<Boolean>,
    private val showReportDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        showReportDialog.value = true
    }
}
