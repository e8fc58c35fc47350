/*
 * Writes the chosen SettingsSection into the shared section state, which the save handlers also
 * reset to HOME.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SectionSelector(
    private val sectionState: MutableState<SettingsSection>,
) : (SettingsSection) -> Unit {
    override fun invoke(section: SettingsSection) {
        sectionState.value = section
    }
}
