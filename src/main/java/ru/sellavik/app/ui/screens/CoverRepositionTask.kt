/*
 * Saves a new crop area for the existing cover without uploading an image. run raises the saving
 * flag and calls the repository. On success it merges the returned URLs into the profile, closes
 * the reposition view and confirms. Otherwise it reports the error, and then lowers the flag.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.CoverCropRect
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.UserProfile

internal class CoverRepositionTask(
    private val repository: SellaVikRepository,
    private val rect: CoverCropRect,
    private val isSavingCover: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val profileState: MutableState<UserProfile?>,
    private val currentProfile: UserProfile,
    private val showCoverReposition: MutableState<Boolean>,
) {
    suspend fun run() {
        isSavingCover.value = true
        repository.repositionCover(rect)
            .onSuccess { repositioned ->
                profileState.value = profileState.value?.copy(
                    cover = repositioned.coverUrl.ifBlank { currentProfile.cover },
                    coverOrig = repositioned.coverOrigUrl.ifBlank { currentProfile.coverOrig },
                )
                showCoverReposition.value = false
                onShowMessage("Область баннера сохранена")
            }
            .onFailure { onShowMessage(it.message ?: "Ошибка сохранения области") }
        isSavingCover.value = false
    }
}
