/*
 * Returns a menu-item callback that sets privacy to "everyone" and then collapses the menu.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun PrivacyEveryoneSelector(
    privacy: MutableState<String>,
    privacyMenuExpanded: MutableState<Boolean>
): () -> Unit {
    return {
        privacy.value = "everyone"
        privacyMenuExpanded.value = false
    }
}
