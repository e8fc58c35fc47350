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
 * passed in here. The liked-by target is a plain string route under people/likes, while the other
 * targets use Screen route builders or helpers.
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
		userId = currentSession.userId,
		onBack = { navController.popBackStack() },
		onOpenTweet = { navController.navigate(Screen.TweetDetails.createRoute(it)) },
		onOpenAuthor = { navController.navigate(Screen.Profile.createRoute(username = it)) },
		onOpenImage = { navController.navigate(tweetImageRoute(it)) },
		onOpenHashtag = { navController.openHashtag(it) },
		onOpenLikedBy = { navController.navigate("people/likes/$it") },
		onMessage = { scope.showMessage(snackbarHostState, it) },
	)
}
