/*
 * Renders the follow button's text as row content, choosing the label from the shared following
 * flag.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class FollowButtonLabel(
    private val isFollowing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading isFollowing.value during composition makes the label recompose whenever the flag
        // flips.
        Text(if (isFollowing.value) "Вы подписаны" else "Подписаться", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
