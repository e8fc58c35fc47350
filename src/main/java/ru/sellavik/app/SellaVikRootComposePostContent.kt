/*
 * Builds the compose-post destination's content around ComposePostScreen, with back, publish and
 * message callbacks.
 */
package ru.sellavik.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.ui.screens.ComposePostScreen

/**
 * On publish, feedRefreshKey is incremented before popping back, so anything reading that shared
 * counter sees a new value, for example 3 becoming 4. Plain back navigation leaves the counter
 * unchanged.
 */
internal fun sellaVikRootComposePostContent(
	repository: SellaVikRepository,
	navController: NavHostController,
	feedRefreshKey: MutableIntState,
	scope: CoroutineScope,
	snackbarHostState: SnackbarHostState,
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
	ComposePostScreen(
		repository = repository,
		onBack = { navController.popBackStack() },
		onPublished = {
			feedRefreshKey.intValue++
			navController.popBackStack()
		},
		onShowMessage = { scope.showMessage(snackbarHostState, it) },
	)
}
