/*
 * Uploads a new avatar image and stores the returned URL in the shared settings state. Either
 * outcome is reported through onShowMessage, and the saving flag is set for the whole request.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.SellaVikRepository

internal class AvatarUploadAction(
    private val repository: SellaVikRepository,
    private val uri: Uri,
    private val isSaving: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit,
    private val data: MutableState<FullAccountSettings>,
) {
    suspend fun run() {
        isSaving.value = true
        repository.uploadAvatar(uri)
            .onSuccess { url ->
                if (url.isNotBlank()) data.value = data.value.copy(avatar = url)
                onShowMessage("Аватар обновлён")
            }
            .onFailure { onShowMessage(it.message ?: "Ошибка загрузки аватара") }
        isSaving.value = false
    }
}
