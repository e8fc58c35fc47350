/*
 * Pops the back stack down to feed, keeping feed, and prevents a duplicate top entry.
 */
package ru.sellavik.app

import androidx.navigation.NavOptionsBuilder

internal object HashtagNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navOptions: NavOptionsBuilder) {
        navOptions.popUpTo("feed")
        navOptions.launchSingleTop = true
    }
}
