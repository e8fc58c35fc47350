package ru.sellavik.app

import androidx.navigation.NavHostController

private class NavigateToChats(private val navController: NavHostController) : () -> Unit {
  override fun invoke() {
    navController.navigate("chats") {
      popUpTo("feed")
      launchSingleTop = true
    }
  }
}
