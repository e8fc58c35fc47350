/*
 * Draws the publish button's content from the uploading flag that the publish action toggles. It
 * shows a small spinner while an upload runs and the label text otherwise.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PublishButtonContent(
    private val isUploading: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke(): Unit {
        // Reading the state here makes the content recompose whenever the flag flips.
        if (isUploading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text("Опубликовать")
        }
    }
}
