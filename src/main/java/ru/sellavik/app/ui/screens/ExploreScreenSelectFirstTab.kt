/*
 * Handles picking the first results tab. It stores 0 in the shared tab state, then reruns the
 * current query for that tab through runSearch. The result, loading and error holders are only
 * passed through, never read here.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.HashtagItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.PostItem

internal class ExploreScreenSelectFirstTab(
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
        tabIndex.intValue = 0
        // A blank query such as "   " fails isNotBlank, so the tab changes but no search starts.
        if (query.value.isNotBlank()) {
            runSearch(scope, query, tabIndex, repository, isLoading, hasSearched, errorText, posts, people, hashtags, query.value, 0)
        }
    }
}
