/*
 * Draws a back-arrow icon button that only forwards its click to the caller's onBack callback, so
 * the caller decides where to go. The content description gives screen readers a label for the
 * arrow, which flips in right-to-left layouts.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад"
        )
    }
}
