/*
 * Detaches the selected video by setting the shared video state to null.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState

class ClearVideoAction(private val videoUri: MutableState<Uri?>) : () -> Unit {
    override fun invoke() {
        videoUri.value = null
    }
}
