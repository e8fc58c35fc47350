/*
 * Asks for the reason of a report: one choice from a short list, sent as its id (the API's
 * "reason" field) once confirmed.
 */
package ru.sellavik.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private val reportReasons = listOf(
    "spam" to "Спам",
    "abuse" to "Оскорбления",
    "violence" to "Насилие",
    "adult" to "Материалы для взрослых",
    "fake" to "Ложная информация",
    "other" to "Другое",
)

@Composable
fun ReportReasonDialog(title: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val selected = remember { mutableStateOf(reportReasons.first().first) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                for ((id, label) in reportReasons) {
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = SelectReportReasonListAction(id, selected)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = selected.value == id, onClick = SelectReportReasonAction(id, selected))
                        Text(label)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = ReportReasonSubmitAction(onPick, selected)) { Text("Отправить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}
