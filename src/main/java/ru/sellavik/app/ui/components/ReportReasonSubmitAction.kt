/*
 * Submit handler that passes the currently selected report reason id to the callback.
 */
package ru.sellavik.app.ui.components

import androidx.compose.runtime.MutableState

internal class ReportReasonSubmitAction(
    private val onSubmit: (String) -> Unit,
    private val selected: MutableState<String>,
) : () -> Unit {
    override fun invoke(): Unit = onSubmit(selected.value)
}
