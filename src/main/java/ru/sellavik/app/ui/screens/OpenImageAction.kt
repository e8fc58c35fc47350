/*
 * Click callback that stores an image URL in the shared fullscreen-image state, replacing any
 * earlier value.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenImageAction(
    private val imgUrl: String,
    private val fullscreenImageUrl: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        fullscreenImageUrl.value = imgUrl
    }
}
