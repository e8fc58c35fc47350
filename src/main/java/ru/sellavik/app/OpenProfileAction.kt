/*
 * Callback object that navigates to the profile route for a numeric id, e.g. 7 becomes profile/7.
 */
package ru.sellavik.app

import androidx.navigation.NavHostController

internal class OpenProfileAction(
    private val navController: NavHostController,
) : (Long) -> Unit {
    override fun invoke(userId: Long) {
        navController.navigate("profile/$userId")
    }
}
