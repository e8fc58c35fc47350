/*
 * Turns a follow-button click into background work: each invocation launches a
 * ToggleFollowAction in the given scope, handing it the repository, the profile, the shared
 * following flag and the message callback.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.UserProfile

internal class FollowClickAction(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val profile: UserProfile,
    private val isFollowing: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch { ToggleFollowAction(repository, profile, isFollowing, onShowMessage)() }
    }
}
