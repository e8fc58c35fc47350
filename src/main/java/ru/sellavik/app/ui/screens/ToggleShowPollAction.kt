/*
 * Flips poll visibility in shared state. Turning the poll on also wipes attached images and video,
 * while turning it off leaves media untouched.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState

class ToggleShowPollAction(
    private val showPoll: MutableState<Boolean>,
    private val imageUris: MutableState<List<Uri>>,
    private val videoUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        showPoll.value = !showPoll.value
        // Poll and media are mutually exclusive
        if (showPoll.value) {
            imageUris.value = emptyList()
            videoUri.value = null
        }
    }
}
