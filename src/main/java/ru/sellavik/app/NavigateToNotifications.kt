package ru.sellavik.app

import androidx.navigation.NavHostController

internal class NavigateToNotifications(private val navController: NavHostController) : () -> Unit {
  override fun invoke() {
    navController.navigate("notifications") {
      popUpTo("feed")
      launchSingleTop = true
    }
  }
}
