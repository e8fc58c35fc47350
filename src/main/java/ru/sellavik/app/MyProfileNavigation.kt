/*
 * Click handler that opens my_profile with MyProfileNavOptions, so repeated taps reuse the screen.
 */
package ru.sellavik.app

import androidx.navigation.NavHostController

internal class MyProfileNavigation(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("my_profile", MyProfileNavOptions)
    }
}
