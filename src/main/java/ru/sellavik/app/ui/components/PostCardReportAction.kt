/*
 * Menu click handler that closes the post menu, then raises the flag that shows the report dialog.
 */
package ru.sellavik.app.ui.components

import androidx.compose.runtime.MutableState

internal class PostCardReportAction(
    private val menuExpanded: MutableState<Boolean>,
    private val showReportDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        menuExpanded.value = false
        showReportDialog.value = true
    }
}
