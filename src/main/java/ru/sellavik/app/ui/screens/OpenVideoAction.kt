/*
 * Click callback that stores a video URL in the shared media-player state, replacing any earlier
 * value.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenVideoAction(
    private val vidUrl: String,
    private val mediaPlayerUrl: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        mediaPlayerUrl.value = vidUrl
    }
}
