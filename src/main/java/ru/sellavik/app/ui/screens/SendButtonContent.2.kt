/*
 * Draws the inside of the reply send button: a small progress spinner while a send is in flight,
 * otherwise the send icon in the brand colour, driven by one shared state flag.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.sellavik.app.ui.theme.BrandBlue

private class SendButtonContent(
    private val isSending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading the state's value during composition subscribes this content, so flipping
        // isSending swaps the spinner and the icon without any other call.
        if (isSending.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                Icons.AutoMirrored.Filled.Send, contentDescription = "Ответить", tint = BrandBlue
            )
        }
    }
}
