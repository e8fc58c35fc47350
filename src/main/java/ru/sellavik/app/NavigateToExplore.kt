package ru.sellavik.app

import androidx.navigation.NavHostController

internal class NavigateToExplore(private val navController: NavHostController) : () -> Unit {
  override fun invoke() {
    navController.navigate("explore") {
      popUpTo("feed")
      launchSingleTop = true
    }
  }
}
