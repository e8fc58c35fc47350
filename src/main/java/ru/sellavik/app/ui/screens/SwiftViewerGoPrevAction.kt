/*
 * Wraps swiftViewerDialogGoPrev as a no-argument callback, binding the user list and the shared
 * item and user index states.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableIntState

import ru.sellavik.app.data.SwiftUser

internal class SwiftViewerGoPrevAction(
    private val users: List<SwiftUser>,
    private val itemIdx: MutableIntState,
    private val userIdx: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        swiftViewerDialogGoPrev(users, itemIdx, userIdx)
    }

}
