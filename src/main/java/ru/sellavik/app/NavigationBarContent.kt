/*
 * Draws the five bottom-bar items (feed, explore, notifications, chats and profile) from the
 * current route. Each item is selected when currentRoute equals its route string. Its click object
 * gets the controller, and its icon object gets the route. Only the chats icon also reads the
 * unreadChatsCount state.
 */
package ru.sellavik.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/**
 * currentRoute is a plain snapshot, so selection only updates when a new instance is built with
 * the new route.
 */
internal class NavigationBarContent(
    private val currentRoute: String,
    private val navController: NavHostController,
    private val unreadChatsCount: State<Int>
) {

    /**
     * Must run inside a navigation bar's row scope, because each item is a RowScope extension;
     * call order here is display order.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        // Feed
        scope.NavigationBarItem(
            selected = currentRoute == "feed",
            onClick = NavigateToFeed(navController),
            icon = { FeedNavIcon(currentRoute) },
            enabled = true,
            label = FeedTabLabel
        )

        // Explore
        scope.NavigationBarItem(
            selected = currentRoute == "explore",
            onClick = NavigateToExplore(navController),
            icon = { ExploreNavIcon(currentRoute) },
            enabled = true,
            label = ExploreTabLabel
        )

        // Notifications
        scope.NavigationBarItem(
            selected = currentRoute == "notifications",
            onClick = NavigateToNotifications(navController),
            icon = { NotificationsNavIcon(currentRoute) },
            enabled = true,
            label = NotificationsTabLabel
        )

        // Chats
        scope.NavigationBarItem(
            selected = currentRoute == "chats",
            onClick = NavigateToChats(navController),
            icon = { ChatsNavIcon(unreadChatsCount, currentRoute) },
            enabled = true,
            label = ChatsTabLabel
        )

        // Profile
        scope.NavigationBarItem(
            selected = currentRoute == "my_profile",
            onClick = MyProfileNavigation(navController),
            icon = { ProfileNavIcon(currentRoute) },
            enabled = true,
            label = ProfileTabLabel
        )
    }
}
