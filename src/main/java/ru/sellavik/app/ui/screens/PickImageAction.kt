/*
 * When invoked as a callback, it launches the given picker limited to image MIME types.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickImageAction(
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        imagePicker.launch("image/*")
    }
}
