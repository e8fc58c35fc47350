package ru.sellavik.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun NotificationsNavIcon(baseRoute: String) {
  Icon(
    if (baseRoute == "notifications") Icons.Filled.Notifications else Icons.Outlined.Notifications,
    contentDescription = "События",
  )
}
