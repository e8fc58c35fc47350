/*
 * Renders the signed-in user's own profile as the content lambda for a navigation route. It turns
 * each ProfileScreen callback into navigation: a thread, another profile, the likes, followers and
 * following lists, bookmarks, settings or a chat. Usernames and hashtags go through the shared
 * openUsername and openHashtag helpers. Messages reach the snackbar through showMessage, using the
 * coroutine scope held by the route. Clearing the session runs the outside handler and then nulls
 * the shared session state.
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
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SavedSession
import ru.sellavik.app.ui.screens.ProfileScreen

internal class ProfileRoute(
    private val repository: SellaVikRepository,
    private val currentSession: SavedSession,
    private val onClearSession: () -> Unit,
    private val navController: NavHostController,
    private val sessionState: MutableState<SavedSession?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    /**
     * Compose calls this as the destination content; the animated scope and back-stack entry are
     * not read, so the result depends only on the constructor values.
     */
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Kept across recompositions until the clear-session callback changes
        val clearSession: () -> Unit = remember(onClearSession) {
            {
                onClearSession()
                // Nulling happens after the handler, so observers of sessionState see the
                // signed-out state only once the handler has run.
                sessionState.value = null
            }
        }
        // Both userId and currentUserId come from the saved session, so this route always shows
        // the viewer's own profile. As the Profile tab it has no top bar of its own (the shell's
        // is shown); opened from the shell's menu it has one, with back, bookmarks and settings.
        ProfileScreen(
            repository = repository,
            userId = currentSession.userId,
            currentUserId = currentSession.userId,
            isTabMode = entry.destination.route == "my_profile",
            onBack = { navController.popBackStack() },
            onPostClick = { postId -> navController.navigate("thread/$postId") },
            onAuthorClick = { userId -> navController.navigate("profile/$userId") },
            onUsernameClick = { username -> navController.openUsername(username) },
            onHashtagClick = { tag -> navController.openHashtag(tag) },
            onViewLikes = { postId -> navController.navigate("people/likes/$postId") },
            onOpenFollowers = { userId -> navController.navigate("people/followers/$userId") },
            onOpenFollowing = { userId -> navController.navigate("people/following/$userId") },
            onOpenBookmarks = { navController.navigate("bookmarks") },
            onOpenSettings = { navController.navigate("settings") },
            onOpenChat = ChatRouteNavigation(navController),
            onLoggedOut = clearSession,
            onShowMessage = { message -> scope.showMessage(snackbarHostState, message) },
        )
    }
}
