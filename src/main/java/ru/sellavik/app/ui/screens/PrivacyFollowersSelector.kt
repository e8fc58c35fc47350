/*
 * Returns a menu-item callback that stores "followers" as the privacy value and then collapses the
 * menu.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun PrivacyFollowersSelector(
    privacy: MutableState<String>,
    privacyMenuExpanded: MutableState<Boolean>
): () -> Unit {
    return {
        privacy.value = "followers"
        privacyMenuExpanded.value = false
    }
}
