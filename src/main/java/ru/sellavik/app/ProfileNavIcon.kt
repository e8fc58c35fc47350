package ru.sellavik.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ProfileNavIcon(baseRoute: String) {
  Icon(
    if (baseRoute == "my_profile") Icons.Filled.Person else Icons.Outlined.Person,
    contentDescription = "Профиль",
  )
}
