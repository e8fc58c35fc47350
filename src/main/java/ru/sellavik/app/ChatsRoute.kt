/*
 * Renders the chats destination: the class itself is the composable content lambda for a
 * navigation route, and it passes ChatsScreen the repository, the signed-in user's id, a callback
 * that opens a conversation, and a clear-session callback. That callback runs the outside handler
 * and then nulls the shared session state.
 */
package ru.sellavik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SavedSession
import ru.sellavik.app.ui.screens.ChatsScreen

internal class ChatsRoute(
    private val repository: SellaVikRepository,
    private val currentSession: SavedSession,
    private val onClearSession: () -> Unit,
    private val navController: NavHostController,
    private val sessionState: MutableState<SavedSession?>,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Kept across recompositions until the clear-session callback changes
        val clearSession: () -> Unit = remember(onClearSession) {
            {
                onClearSession()
                // Nulling the shared state comes after the handler, so observers of sessionState
                // see null only once the handler has finished.
                sessionState.value = null
            }
        }
        // Opening a chat puts the user id in the path and the display name in a URI-encoded query
        // argument, so spaces, '&' or '?' in a name can't break route parsing.
        ChatsScreen(
            repository = repository,
            currentUserId = currentSession.userId,
            onChatClick = ChatRouteNavigation(navController),
            onUnauthorized = clearSession,
        )
    }
}
