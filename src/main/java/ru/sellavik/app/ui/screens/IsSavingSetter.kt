/*
 * Callback that writes the given Boolean straight into the shared isSaving state.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class IsSavingSetter(
    private val isSaving: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(saving: Boolean) {
        isSaving.value = saving
    }
}
