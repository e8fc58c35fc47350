/*
 * Handles picking the third results tab. It sets the shared tab state to 2 and searches the
 * current query again for that tab with runSearch. The other state holders are handed on
 * unchanged.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.HashtagItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.PostItem

internal class ExploreScreenSelectThirdTab(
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
        tabIndex.intValue = 2
        // Whitespace-only or empty query text skips the search entirely, leaving just the tab
        // index updated.
        if (query.value.isNotBlank()) {
            runSearch(scope, query, tabIndex, repository, isLoading, hasSearched, errorText, posts, people, hashtags, query.value, 2)
        }
    }
}
