/*
 * Navigation options that pop the back stack down to feed, keeping feed, and prevent duplicate top
 * entries.
 */
package ru.sellavik.app

import androidx.navigation.NavOptionsBuilder

internal object MyProfileNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navOptions: NavOptionsBuilder) {
        navOptions.popUpTo("feed")
        navOptions.launchSingleTop = true
    }
}
