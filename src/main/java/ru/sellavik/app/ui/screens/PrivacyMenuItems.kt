/*
 * Adds three dropdown entries to an enclosing menu column. Each entry writes one privacy string
 * into shared state and then collapses the menu through the second state holder.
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
        text = { Text("👥 Subscribers — Everyone following you", fontSize = 13.sp) },
        onClick = remember {
            {
                privacy.value = "subscribers"
                privacyMenuExpanded.value = false
            }
        }
    )
    DropdownMenuItem(
        text = { Text("✦ Close Friends — Up to 100 people", fontSize = 13.sp) },
        onClick = remember {
            {
                privacy.value = "close_friends"
                privacyMenuExpanded.value = false
            }
        }
    )
    DropdownMenuItem(
        text = { Text("🔒 Only mentioned", fontSize = 13.sp) },
        onClick = remember {
            {
                privacy.value = "mentioned"
                privacyMenuExpanded.value = false
            }
        }
    )
}
