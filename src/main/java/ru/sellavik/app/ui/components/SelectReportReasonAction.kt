/*
 * Click handler that stores this reason's id as the selected report reason.
 */
package ru.sellavik.app.ui.components

import androidx.compose.runtime.MutableState

internal class SelectReportReasonAction(
    private val id: String,
    private val selected: MutableState<String>,
) : () -> Unit {
    override fun invoke(): Unit {
        selected.value = id
    }
}
