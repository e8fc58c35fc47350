/*
 * Shows the stories bar as a lazy-list item. It passes the current swift users to the bar and
 * routes the bar's two callbacks into shared mutable state.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.sellavik.app.data.SwiftUser

class StoriesBarItem(
    private val myAvatar: String?,
    private val swifts: MutableState<List<SwiftUser>>,
    private val showCreateSwift: MutableState<Boolean>,
    private val activeSwiftUserIndex: MutableState<Int?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading swifts.value inside composition makes this item recompose whenever that list
        // state changes.
        StoriesBar(
            myAvatar,
            swifts.value,
            { showCreateSwift.value = true },
            { activeSwiftUserIndex.value = it },
        )
    }
}
