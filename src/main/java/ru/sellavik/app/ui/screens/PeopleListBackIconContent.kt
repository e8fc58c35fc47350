/*
 * Supplies a back-arrow icon button as a `@Composable () -> Unit` object, so it fits any
 * composable slot; each tap runs onBack.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class PeopleListBackIconContent(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts, and the description labels
            // it for screen readers.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
            )
        }
    }
}
