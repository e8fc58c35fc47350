/*
 * Callback object that passes a string to the shared openUsername helper, together with its
 * navigation controller.
 */
package ru.sellavik.app

import androidx.navigation.NavHostController

internal class OpenUsernameAction(
    private val navController: NavHostController,
) : (String) -> Unit {
    override fun invoke(username: String) {
        navController.openUsername(username)
    }
}
