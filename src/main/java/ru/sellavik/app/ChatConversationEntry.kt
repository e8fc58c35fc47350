/*
 * Renders the chat conversation destination from a navigation back-stack entry. It reads the peer
 * id and display name from the route arguments and gives the screen callbacks that navigate, clear
 * the session or show a snackbar. Every dependency arrives through the constructor, so invoke only
 * wires them together.
 */
package ru.sellavik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SavedSession
import ru.sellavik.app.ui.screens.ChatConversationScreen

internal class ChatConversationEntry(
    private val repository: SellaVikRepository,
    private val onClearSession: () -> Unit,
    private val navController: NavHostController,
    private val sessionState: MutableState<SavedSession?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing userId argument becomes 0L and a missing name becomes a fixed default title,
        // so the screen always receives non-null values.
        ChatConversationScreen(
            repository = repository,
            userId = entry.arguments?.getLong("userId") ?: 0L,
            title = entry.arguments?.getString("name") ?: "Чат",
            onBack = navController::navigateUp,
            onAuthorClick = { navController.navigate("profile/$it") },
            onUnauthorized = remember(onClearSession) {
                {
                    // The caller's clear action runs before the shared session state is set to
                    // null. Because the lambda is remembered and keyed on onClearSession, the same
                    // instance is kept across recompositions until that callback changes.
                    onClearSession()
                    sessionState.value = null
                }
            },
            onShowMessage = { scope.launch { snackbarHostState.showSnackbar(it) } },
        )
    }
}
