package ru.sellavik.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import ru.sellavik.app.ui.theme.BrandBlue

@Composable
internal fun ChatsNavIcon(unreadChatsCount: State<Int>, baseRoute: String) {
  BadgedBox(
    badge = {
      // The badge is only shown while there are unread chats
      if (unreadChatsCount.value > 0) {
        Badge(containerColor = BrandBlue, contentColor = Color.White) {
          Text(unreadChatsCount.value.toString())
        }
      }
    },
  ) {
    Icon(
      if (baseRoute == "chats") Icons.Filled.Email else Icons.Outlined.Email,
      contentDescription = "Чаты",
    )
  }
}
