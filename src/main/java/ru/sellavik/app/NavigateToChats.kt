package ru.sellavik.app

import androidx.navigation.NavHostController
import ru.sellavik.app.notifications.NotificationSync

internal class NavigateToChats(private val navController: NavHostController) : () -> Unit {
  override fun invoke() {
    NotificationSync.clearUnreadChats()
    navController.navigate("chats") {
      popUpTo("feed")
      launchSingleTop = true
    }
  }
}
