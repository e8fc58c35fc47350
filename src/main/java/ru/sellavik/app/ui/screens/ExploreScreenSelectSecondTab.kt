/*
 * Handles picking the second results tab. It writes 1 to the shared tab state and repeats the
 * current query for that tab via runSearch. The loading, error and result holders are forwarded
 * untouched.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.HashtagItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.PostItem

internal class ExploreScreenSelectSecondTab(
    private val tabIndex: MutableIntState,
    private val query: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isLoading: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val posts: MutableState<List<PostItem>>,
    private val people: MutableState<List<PersonItem>>,
    private val hashtags: MutableState<List<HashtagItem>>,
) : () -> Unit {

    override fun invoke() {
        tabIndex.intValue = 1
        // When the query is empty or only spaces, isNotBlank is false, so only the tab switches
        // and no search runs.
        if (query.value.isNotBlank()) {
            runSearch(scope, query, tabIndex, repository, isLoading, hasSearched, errorText, posts, people, hashtags, query.value, 1)
        }
    }
}
