/*
 * Renders the explore destination with the signed-in user's id, taken from the session captured at
 * construction, and an optional search query from the route.
 */
package ru.sellavik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SavedSession
import ru.sellavik.app.ui.screens.ExploreScreen

/**
 * currentSession is a fixed val, so a different session needs a new instance.
 */
internal class ExploreEntry(
    private val repository: SellaVikRepository,
    private val currentSession: SavedSession,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing q argument becomes an empty string through orEmpty. Ids are interpolated into
        // the thread, profile and likes routes, and username taps go through openUsername.
        // Snackbars are launched on the given scope, so the callback returns without waiting.
        ExploreScreen(
            repository = repository,
            currentUserId = currentSession.userId,
            initialQuery = entry.arguments?.getString("q").orEmpty(),
            onPostClick = { navController.navigate("thread/$it") },
            onAuthorClick = { navController.navigate("profile/$it") },
            onUsernameClick = { navController.openUsername(it) },
            onViewLikes = { navController.navigate("people/likes/$it") },
            onShowMessage = { scope.launch { snackbarHostState.showSnackbar(it) } },
        )
    }
}
