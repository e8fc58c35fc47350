/*
 * Composable menu label that names the author by username, drawn in the theme's error colour.
 */
package ru.sellavik.app.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.sellavik.app.data.PostOwner

@Composable
internal fun BlockAuthorLabel(owner: PostOwner) {
    Text(
        text = "Заблокировать @${owner.username}",
        color = MaterialTheme.colorScheme.error,
    )
}
