/*
 * Shows the current settings section's title in bold; reading the state inside invoke makes it
 * recompose when the section changes.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class SettingsScreenTitle(
    private val section: MutableState<SettingsSection>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(section.value.title, fontWeight = FontWeight.Bold)
    }
}
