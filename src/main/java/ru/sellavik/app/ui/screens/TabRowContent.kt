/*
 * Supplies three profile tabs as composable content, all reading and writing one shared
 * selected-index state.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private class TabRowContent(
    private val tabIndex: MutableIntState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Indices 0, 1 and 2 map to the tweets, posts and media tabs. A click writes that tab's
        // index, and all three tabs recompose their selected state.
        Tab(selected = tabIndex.intValue == 0, onClick = { tabIndex.intValue = 0 }, text = { Text("Твиты") })
        Tab(selected = tabIndex.intValue == 1, onClick = { tabIndex.intValue = 1 }, text = { Text("Посты") })
        Tab(selected = tabIndex.intValue == 2, onClick = { tabIndex.intValue = 2 }, text = { Text("Медиа") })
    }
}
