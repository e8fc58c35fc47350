/*
 * Shows the given privacy label as text in the theme's BrandBlue color. It can only be called
 * inside a RowScope.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.sellavik.app.ui.theme.BrandBlue

@Composable
internal fun RowScope.PrivacyLabel(privacyLabel: String) {
    Text(
        text = privacyLabel,
        color = BrandBlue
    )
}
