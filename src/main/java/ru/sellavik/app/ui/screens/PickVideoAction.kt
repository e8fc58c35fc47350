package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

class PickVideoAction(private val videoPicker: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
    override fun invoke() {
        videoPicker.launch("video/*")
    }
}
