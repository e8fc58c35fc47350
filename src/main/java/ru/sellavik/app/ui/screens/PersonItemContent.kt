/*
 * Renders one person row by index. Toggling follow calls the repository in a coroutine, then
 * either updates that person's follow flag in the shared people list or shows the error text.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem

/**
 * items is what gets indexed for display, while people is the shared state that gets rewritten;
 * the two are separate references.
 */
internal class PersonItemContent(
    private val items: List<PersonItem>,
    private val onAuthorClick: (Long) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val people: MutableState<List<PersonItem>>,
    private val onShowMessage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val person = items[index]
        // The author click passes only the id of the person at this index.
        PersonRow(
            person = person,
            onClick = { onAuthorClick(person.id) },
            onToggleFollow = {
                coroutineScope.launch {
                    // launch returns at once. The success branch rebuilds the list and changes
                    // only the entry whose id matches, so nothing changes if no entry matches.
                    val result = repository.toggleFollow(person.id)
                    // Store the follow state returned by the server for this person
                    result.onSuccess { following ->
                        people.value =
                            people.value.map { item ->
                                if (item.id == person.id) item.copy(isFollowing = following) else item
                            }
                    }
                    // A null error message falls back to a fixed text.
                    result.onFailure { error -> onShowMessage(error.message ?: "Ошибка") }
                }
            },
        )
    }
}
