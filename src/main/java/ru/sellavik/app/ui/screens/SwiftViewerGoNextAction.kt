/*
 * Wraps swiftViewerDialogGoNext as a no-argument callback, binding the current user, the user
 * list, the dismiss handler and the shared item and user index states, all forwarded unchanged.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableIntState

import ru.sellavik.app.data.SwiftUser

internal class SwiftViewerGoNextAction(
    private val currentUser: SwiftUser,
    private val users: List<SwiftUser>,
    private val onDismiss: () -> Unit,
    private val itemIdx: MutableIntState,
    private val userIdx: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        swiftViewerDialogGoNext(
            currentUser,
            users,
            onDismiss,
            itemIdx,
            userIdx,
        )
    }

}
