/*
 * Turns a tap on a hashtag into a search. It writes the tag text into the query, switches to the
 * first tab, then calls runSearch with the scope, the repository and all the shared search states.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.HashtagItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.PostItem

/**
 * Captures one hashtag plus the shared states and the scope it hands to runSearch.
 */
internal class HashtagSearchClick(
    private val tag: HashtagItem,
    private val query: MutableState<String>,
    private val tabIndex: MutableIntState,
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
        // Query and tab are written first, so the states already hold the tag and tab 0 when
        // runSearch is called.
        query.value = tag.tag
        tabIndex.intValue = 0
        // The tag text and tab 0 are also passed directly as the last two arguments, matching the
        // values just written.
        runSearch(
            scope,
            query,
            tabIndex,
            repository,
            isLoading,
            hasSearched,
            errorText,
            posts,
            people,
            hashtags,
            tag.tag,
            0,
        )
    }
}
