/*
 * Builds one PersonRow per person in shared mutable state, as a `(LazyListScope) -> Unit` object.
 * A row tap reports the id; the follow action toggles through the repository, then writes the
 * returned state back into the list or shows the error text.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem

internal class PeopleListLazyContent(
    private val users: MutableState<List<PersonItem>>,
    private val onAuthorClick: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val onShowMessage: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Keying by id keeps row state with its person when the list is replaced; duplicate ids
        // make Compose throw.
        lazyColumn.items(users.value, key = { it.id }) { item ->
            PersonRow(
                item,
                { onAuthorClick(item.id) },
                {
                    // Runs on the caller's scope, so it is cancelled with that scope.
                    scope.launch {
                        repository.toggleFollow(item.id)
                            .onSuccess { isFollowing ->
                                // Replace only the toggled person with the updated follow state
                                users.value = users.value.map { u ->
                                    if (u.id == item.id) u.copy(isFollowing = isFollowing) else u
                                }
                            }
                            .onFailure { onShowMessage(it.message ?: "Ошибка") }
                    }
                },
            )
        }
    }
}
