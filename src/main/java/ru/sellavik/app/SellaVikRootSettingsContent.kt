/*
 * Builds the settings destination's content by passing the current user's id to SettingsScreen and
 * wiring its back, logout and message callbacks. Logout clears the stored session and then resets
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
import ru.sellavik.app.ui.screens.SettingsScreen

internal fun sellaVikRootSettingsContent(
	repository: SellaVikRepository,
	currentSession: SavedSession,
	onClearSession: () -> Unit,
	navController: NavHostController,
	session: MutableState<SavedSession?>,
	scope: CoroutineScope,
	snackbarHostState: SnackbarHostState,
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
	SettingsScreen(
		repository = repository,
		userId = currentSession.userId,
		onBack = { navController.popBackStack() },
		onLogout = remember(onClearSession) {
			{
				// The remember call is keyed on onClearSession, so the same logout lambda is kept
				// across recompositions until that callback changes.
				onClearSession()
				// Every reader of the shared session state sees null after this assignment.
				session.value = null
			}
		},
		onMessage = { scope.showMessage(snackbarHostState, it) },
	)
}
