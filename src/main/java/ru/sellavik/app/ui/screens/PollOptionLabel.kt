/*
 * Shows a one-based caption, so index 0 reads "Вариант 1".
 */
package ru.sellavik.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun PollOptionLabel(idx: Int) { Text("Вариант ${idx + 1}") }
