/*
 * When invoked as a callback, it launches the given picker limited to video MIME types.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickVideoAction(
    private val videoPicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        videoPicker.launch("video/*")
    }
}
