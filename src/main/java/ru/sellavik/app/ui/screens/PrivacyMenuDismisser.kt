/*
 * Returns a callback that closes the privacy menu by clearing its expanded flag.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun PrivacyMenuDismisser(privacyMenuExpanded: MutableState<Boolean>): () -> Unit {
    return {
        privacyMenuExpanded.value = false
    }
}
