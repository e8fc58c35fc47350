/*
 * Callback that stores edited text into one poll option slot of the shared snapshot list.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PollOptionTextChange(private val pollOptions: SnapshotStateList<String>, private val idx: Int) : (String) -> Unit {
    /**
     * take(25) truncates longer input, e.g. 30 typed characters keep only the first 25.
     */
    override fun invoke(text: String) { pollOptions[idx] = text.take(25) }
}
