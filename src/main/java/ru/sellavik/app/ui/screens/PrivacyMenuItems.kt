/*
 * Adds three dropdown entries to an enclosing menu column. Each entry writes one of the API's
 * privacy keys (everyone, followers, mentioned) into shared state and then collapses the menu
 * through the second state holder.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.PrivacyMenuItems(privacy: MutableState<String>, privacyMenuExpanded: MutableState<Boolean>) {
    DropdownMenuItem(
        text = { Text("🌐 Все", fontSize = 13.sp) },
        onClick = remember { PrivacyEveryoneSelector(privacy, privacyMenuExpanded) }
    )
    DropdownMenuItem(
        text = { Text("👥 Только подписчики", fontSize = 13.sp) },
        onClick = remember { PrivacyFollowersSelector(privacy, privacyMenuExpanded) }
    )
    DropdownMenuItem(
        text = { Text("🔒 Только упомянутые", fontSize = 13.sp) },
        onClick = remember {
            {
                privacy.value = "mentioned"
                privacyMenuExpanded.value = false
            }
        }
    )
}
