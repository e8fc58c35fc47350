/*
 * Builds the composable content for the bookmarks destination. It binds BookmarksScreen to the
 * signed-in user and turns each screen callback into a navigation call or a snackbar message.
 */
package ru.sellavik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SavedSession
import ru.sellavik.app.ui.screens.BookmarksScreen

/**
 * The returned lambda closes over currentSession, so the screen uses the userId from the session
 * passed in here. Posts open as threads, authors by id and @names through openUsername, and the
 * liked-by target is the people/likes route.
 */
internal fun sellaVikRootBookmarksContent(
	repository: SellaVikRepository,
	currentSession: SavedSession,
	navController: NavHostController,
	scope: CoroutineScope,
	snackbarHostState: SnackbarHostState,
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
	BookmarksScreen(
		repository = repository,
		currentUserId = currentSession.userId,
		onBack = { navController.popBackStack() },
		onPostClick = { navController.navigate("thread/$it") },
		onAuthorClick = { navController.navigate("profile/$it") },
		onUsernameClick = { navController.openUsername(it) },
		onHashtagClick = { navController.openHashtag(it) },
		onViewLikes = { navController.navigate("people/likes/$it") },
		onShowMessage = { scope.showMessage(snackbarHostState, it) },
	)
}
