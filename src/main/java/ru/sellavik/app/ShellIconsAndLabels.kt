/*
 * Holds fixed composable lambdas, each emitting one piece of static UI: a bookmark, settings or
 * add icon with its spoken description, or a short Russian text label at 11 sp. As top-level
 * values, each lambda is created once and can be reused as a slot wherever that icon or label is
 * needed.
 */
package ru.sellavik.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The second Icon argument is the content description that accessibility services read out.
 */
internal val BookmarksIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Bookmark, "Закладки")
}

internal val SettingsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Settings, "Настройки")
}

/**
 * maxLines = 1 keeps each small label on a single line instead of wrapping.
 */
internal val FeedTabLabel: @Composable () -> Unit = {
    Text("Лента", fontSize = 11.sp, maxLines = 1)
}

internal val ExploreTabLabel: @Composable () -> Unit = {
    Text("Поиск", fontSize = 11.sp, maxLines = 1)
}

internal val NotificationsTabLabel: @Composable () -> Unit = {
    Text("События", fontSize = 11.sp, maxLines = 1)
}

internal val ChatsTabLabel: @Composable () -> Unit = {
    Text("Чаты", fontSize = 11.sp, maxLines = 1)
}

internal val ProfileTabLabel: @Composable () -> Unit = {
    Text("Профиль", fontSize = 11.sp, maxLines = 1)
}

internal val NewPostIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, "Новый пост")
}
