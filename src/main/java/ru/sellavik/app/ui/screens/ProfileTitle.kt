/*
 * Top-bar title composable that shows the loaded profile's full name, with a fixed label while the
 * profile is still null.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.UserProfile

internal class ProfileTitle(
    private val profileState: MutableState<UserProfile?>,
) {
    @Composable
    operator fun invoke() {
        Text(text = profileState.value?.fullName() ?: "Профиль")
    }
}
