/*
 * Sends a new crop rectangle for the current cover without uploading an image. The returned URLs
 * are merged into the settings state, the reposition view is hidden and a confirmation is shown. A
 * failure shows the error message instead. The saving flag wraps the whole request.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.CoverCropRect
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository

internal class CoverRepositionAction(
    private val repository: SellaVikRepository,
    private val rect: CoverCropRect,
    private val isSaving: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val data: MutableState<FullAccountSettings>,
    private val showCoverReposition: MutableState<Boolean>,
) {
    suspend fun run() {
        isSaving.value = true
        repository.repositionCover(rect)
            .onSuccess {
                // Blank URLs from the server keep the current cover
                data.value = data.value.copy(
                    cover = it.coverUrl.ifBlank { data.value.cover },
                    coverOrig = it.coverOrigUrl.ifBlank { data.value.coverOrig },
                )
                // The reposition view closes only on success; after a failure it stays open for
                // the user to try again.
                showCoverReposition.value = false
                onShowMessage("Область обложки сохранена")
            }
            .onFailure { onShowMessage(it.message ?: "Ошибка сохранения области") }
        // This is reached after both the success and the failure branch.
        isSaving.value = false
    }
}
