/*
 * Clears the session as a plain function object. It runs the caller's clear action first and then
 * sets the shared session state to null, matching the logged-out callback order used by the chat
 * screen.
 */
package ru.sellavik.app

import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.SavedSession

internal class ChatPanelClearSessionAction(
    private val onClearSession: () -> Unit,
    private val sessionState: MutableState<SavedSession?>,
) : () -> Unit {
    override fun invoke() {
        onClearSession()
        sessionState.value = null
    }
}
