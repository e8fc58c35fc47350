/*
 * Back button for the settings screen, drawn as an arrow glyph.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.sellavik.app.ui.theme.SellaVikColors

internal class SettingsScreenBackIcon(
    private val onBack: () -> Unit,
    private val section: MutableState<SettingsSection>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // From the home section a click leaves the screen through onBack; from any other section
        // it only returns to home, so exiting from a subsection takes two taps.
        IconButton(
            onClick = {
                if (section.value == SettingsSection.HOME) onBack()
                else section.value = SettingsSection.HOME
            },
        ) { Text("←", color = SellaVikColors.orangePale) }
    }
}
