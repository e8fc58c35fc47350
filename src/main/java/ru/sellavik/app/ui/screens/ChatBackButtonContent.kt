/*
 * Composable back button for the chat top bar that uses onBack directly as its click handler.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ChatBackButtonContent(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
            // The arrow icon is auto-mirrored, so it flips in right-to-left layouts, and its
            // content description gives screen readers a label.
            IconButton(
                onClick = onBack,
                content = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Назад"
                    )
                }
            )
        }
}
