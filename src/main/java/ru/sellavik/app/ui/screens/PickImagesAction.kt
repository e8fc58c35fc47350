package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

class PickImagesAction(private val multiImagePicker: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>) : () -> Unit {
    override fun invoke() {
        multiImagePicker.launch("image/*")
    }
}
