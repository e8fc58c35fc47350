/*
 * Runs a search for a tapped tag. The tag replaces the query text, and the search then starts on
 * tab index 0 with the shared state holders.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.HashtagItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.PostItem

internal class ExploreScreenHashtagSearch(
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
) : (String) -> Unit {

    override fun invoke(tag: String) {
        query.value = tag
        // No blank check is made, so an empty tag still triggers a search. tabIndex itself is not
        // set here; the search only receives the argument 0.
        runSearch(scope, query, tabIndex, repository, isLoading, hasSearched, errorText, posts, people, hashtags, tag, 0)
    }
}
