/*
 * Uploads a newly picked cover image with its crop rectangle and mirrors the outcome in shared
 * Compose state. run raises the saving flag and calls the repository. On success it merges the
 * returned URLs into the profile, clears the pending image and confirms. On failure it shows the
 * error text or a fallback. Either way, the flag is then lowered.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.CoverCropRect
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.UserProfile

internal class CoverUploadTask(
    private val repository: SellaVikRepository,
    private val activeCoverUri: Uri,
    private val rect: CoverCropRect,
    private val isSavingCover: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val profileState: MutableState<UserProfile?>,
    private val pendingCoverUri: MutableState<Uri?>,
) {
    suspend fun run() {
        isSavingCover.value = true
        repository.uploadCover(activeCoverUri, rect)
            .onSuccess { uploaded ->
                profileState.value = profileState.value?.copy(
                    cover = uploaded.coverUrl.ifBlank { profileState.value?.cover.orEmpty() },
                    coverOrig = uploaded.coverOrigUrl.ifBlank { profileState.value?.coverOrig.orEmpty() },
                )
                pendingCoverUri.value = null
                onShowMessage("Баннер обновлён")
            }
            .onFailure { onShowMessage(it.message ?: "Ошибка обновления баннера") }
        isSavingCover.value = false
    }
}
