package ru.sellavik.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ExploreNavIcon(baseRoute: String) {
  Icon(
    if (baseRoute == "explore") Icons.Filled.Search else Icons.Outlined.Search,
    contentDescription = "Поиск",
  )
}
