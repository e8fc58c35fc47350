/*
 * Drops one URI by assigning a new list, which lets the state register the change; `-` removes
 * only the first match.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState

class RemoveImageAction(private val uri: Uri, private val imageUris: MutableState<List<Uri>>) : () -> Unit {
    override fun invoke() {
        imageUris.value = imageUris.value - uri
    }
}
