package ru.sellavik.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun FeedNavIcon(baseRoute: String) {
  Icon(
    if (baseRoute == "feed") Icons.Filled.Home else Icons.Outlined.Home,
    contentDescription = "Лента",
  )
}
