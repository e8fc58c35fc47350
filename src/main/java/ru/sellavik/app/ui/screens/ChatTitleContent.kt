/*
 * Composable title for the chat top bar that shows the title in bold on a single line, with an
 * ellipsis when it overflows.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

internal class ChatTitleContent(
    private val userId: Long,
    private val onAuthorClick: (Long) -> Unit,
    private val title: String
) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
            // Clicks are enabled only for a positive userId, so an id of 0 or below gives plain
            // text; a click hands userId to onAuthorClick.
            Text(
                text = title,
                modifier = Modifier.clickable(
                    enabled = userId > 0L,
                    onClick = { onAuthorClick(userId) }
                ),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
}
