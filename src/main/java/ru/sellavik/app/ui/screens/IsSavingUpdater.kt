/*
 * Works like IsSavingSetter: it writes the given Boolean directly into shared isSaving.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class IsSavingUpdater(
    private val isSaving: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(saving: Boolean) {
        isSaving.value = saving
    }
}
