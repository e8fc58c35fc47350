/*
 * Uploads the picked cover image with its crop rectangle. On success it merges the returned URLs
 * into the shared settings state, clears the pending cover and shows a confirmation; a failure
 * shows the error message. run is a suspend function, so callers must start it from a coroutine.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.CoverCropRect
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository

internal class CoverUploadAction(
    private val repository: SellaVikRepository,
    private val activeCoverUri: Uri,
    private val rect: CoverCropRect,
    private val isSaving: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val data: MutableState<FullAccountSettings>,
    private val pendingCoverUri: MutableState<Uri?>,
) {
    suspend fun run() {
        // The flag stays true for the whole upload and is reset at the end of run, after either
        // outcome.
        isSaving.value = true
        repository.uploadCover(activeCoverUri, rect)
            .onSuccess {
                // Blank URLs from the server keep the current cover
                data.value = data.value.copy(
                    cover = it.coverUrl.ifBlank { data.value.cover },
                    coverOrig = it.coverOrigUrl.ifBlank { data.value.coverOrig },
                )
                // The pending URI is cleared only on success, so after a failure the picked image
                // is still there for another attempt.
                pendingCoverUri.value = null
                onShowMessage("Обложка обновлена")
            }
            .onFailure { onShowMessage(it.message ?: "Ошибка загрузки обложки") }
        // This runs after both branches, so the flag is lowered whether the upload succeeded or
        // failed.
        isSaving.value = false
    }
}
