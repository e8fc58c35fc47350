/*
 * Packages the search as a no-argument callback. It holds the screen's query, tab, loading,
 * searched-flag, error and result holders and hands every one of them to runSearch each time it is
 * invoked.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.HashtagItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.PostItem

internal class ExploreScreenRunSearchAction(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val tabIndex: MutableIntState,
    private val repository: SellaVikRepository,
    private val isLoading: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val posts: MutableState<List<PostItem>>,
    private val people: MutableState<List<PersonItem>>,
    private val hashtags: MutableState<List<HashtagItem>>,
) : () -> Unit {

    // Searches with the default query and tab.
    override fun invoke() {
        // Passing the holders rather than their current values lets runSearch read and write the
        // live state at call time.
        runSearch(scope, query, tabIndex, repository, isLoading, hasSearched, errorText, posts, people, hashtags)
    }
}
