/*
 * Publishes the picked media as a swift when invoked as a plain callback. It reads the uri, video
 * flag and caption from shared Compose state and calls the repository in a coroutine. It raises
 * the shared uploading flag around the call so the button can show progress.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository

internal class CreateSwiftDialogPublishAction(
    private val scope: CoroutineScope,
    private val selectedUri: MutableState<Uri?>,
    private val repository: SellaVikRepository,
    private val isUploading: MutableState<Boolean>,
    private val isVideo: MutableState<Boolean>,
    private val caption: MutableState<String>,
    private val onPublished: () -> Unit,
    private val onShowMessage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // With no media picked, nothing is launched and the uploading flag is left unchanged.
        val uri = selectedUri.value ?: return
        scope.launch {
            isUploading.value = true
            repository.publishSwift(uri, isVideo.value, caption.value)
                .onSuccess { onPublished() }
                .onFailure { error ->
                    onShowMessage(error.message ?: "Не удалось опубликовать историю")
                }
            // Reached after either the success or the failure callback, so the spinner clears both
            // ways.
            isUploading.value = false
        }
    }
}
