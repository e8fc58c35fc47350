/*
 * Returns a callback that opens the privacy menu by setting its expanded flag.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun PrivacyMenuOpener(privacyMenuExpanded: MutableState<Boolean>): () -> Unit {
    return {
        privacyMenuExpanded.value = true
    }
}
