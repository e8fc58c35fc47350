/*
 * Supplies three profile tabs as composable content, all reading and writing one shared
 * selected-index state.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class TabRowContent(
    private val tabIndex: MutableIntState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Indices 0, 1 and 2 map to the posts, media and likes tabs, as the screen loads them. A
        // click writes that tab's index, and all three tabs recompose their selected state.
        Tab(selected = tabIndex.intValue == 0, onClick = { tabIndex.intValue = 0 }, text = { Text("Посты") })
        Tab(selected = tabIndex.intValue == 1, onClick = { tabIndex.intValue = 1 }, text = { Text("Медиа") })
        Tab(selected = tabIndex.intValue == 2, onClick = { tabIndex.intValue = 2 }, text = { Text("Нравится") })
    }
}
