/*
 * Callback that appends a new empty poll option to the shared snapshot list.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PollOptionAdder(private val pollOptions: SnapshotStateList<String>) : () -> Unit {
    override fun invoke() { pollOptions.add("") }
}
