package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class PickImageAction(
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        val imagePicker = imagePicker
        imagePicker.launch("image/*")
    }
}
