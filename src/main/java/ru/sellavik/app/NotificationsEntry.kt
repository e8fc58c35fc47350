/*
 * Renders the notifications destination, sending thread and profile taps to their routes and
 * showing errors as snackbars.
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
import ru.sellavik.app.ui.screens.NotificationsScreen

internal class NotificationsEntry(
    private val repository: SellaVikRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Inside each callback, it is the lambda's own argument, an id or a message. Tapping
        // thread 42 therefore navigates to thread/42.
        NotificationsScreen(
            repository = repository,
            onPostClick = { navController.navigate("thread/$it") },
            onAuthorClick = { navController.navigate("profile/$it") },
            onShowMessage = { scope.launch { snackbarHostState.showSnackbar(it) } },
        )
    }
}
