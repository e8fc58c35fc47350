package ru.sellavik.app

import androidx.navigation.NavHostController

internal class NavigateToFeed(private val navController: NavHostController) : () -> Unit {
  override fun invoke() {
    navController.navigate("feed") {
      popUpTo("feed") { inclusive = true }
      launchSingleTop = true
    }
  }
}
