/*
 * Renders the send button's content from the shared sending flag. While a send is in flight it
 * shows a small 20 dp progress spinner; otherwise it shows the send icon in the brand colour with
 * an accessibility description. Reading the state's value during composition subscribes this
 * content, so flipping isSending swaps the spinner and the icon without any other call.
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

@Composable
internal fun SendButtonContent(isSending: MutableState<Boolean>) {
    if (isSending.value) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = BrandBlue)
    }
}
