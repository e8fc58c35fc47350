/*
 * Callback object that navigates to the thread route for a numeric id, e.g. 42 becomes thread/42.
 */
package ru.sellavik.app

import androidx.navigation.NavHostController

internal class OpenThreadAction(
    private val navController: NavHostController,
) : (Long) -> Unit {
    override fun invoke(postId: Long) {
        navController.navigate("thread/$postId")
    }
}
