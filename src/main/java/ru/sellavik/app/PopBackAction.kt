/*
 * Callback object that pops the current destination off the navigation back stack.
 */
package ru.sellavik.app

import androidx.navigation.NavHostController

internal class PopBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
