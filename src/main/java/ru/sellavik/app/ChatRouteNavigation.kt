/*
 * Opens a chat route for a user id and encodes the display name into its query.
 */
package ru.sellavik.app

import android.net.Uri
import androidx.navigation.NavHostController

internal class ChatRouteNavigation(
    private val navController: NavHostController,
) : (Long, String) -> Unit {
    override fun invoke(userId: Long, name: String) {
        // User 7 named Ann Lee gives chat/7?name=Ann%20Lee.
        navController.navigate("chat/$userId?name=${Uri.encode(name)}")
    }
}
