/*
 * Writes edited caption text into the shared caption state that the publish action later reads.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CaptionChangeHandler(
    private val caption: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Caption is limited to 200 characters
        caption.value = text.take(200)
    }
}
