/*
 * Suspending follow toggle for one profile, so callers must run it from a coroutine.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.UserProfile

internal class ToggleFollowAction(
    private val repository: SellaVikRepository,
    private val profile: UserProfile,
    private val isFollowing: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit
) {
    suspend operator fun invoke() {
        // On success the returned Boolean becomes the new isFollowing value. On failure the
        // message goes to onShowMessage, or the fixed fallback text when the message is null.
        repository.toggleFollow(profile.id)
            .onSuccess { isFollowing.value = it }
            .onFailure { onShowMessage(it.message ?: "Ошибка") }
    }
}
