/*
 * Writes 1 into the shared tab index each time it is invoked.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableIntState

class SelectSecondTab(
    private val tabIndex: MutableIntState,
) : () -> Unit {

    override operator fun invoke() {
        tabIndex.intValue = 1
    }

}
