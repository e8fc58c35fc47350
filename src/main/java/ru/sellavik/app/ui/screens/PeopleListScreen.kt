/*
 * Lists people: who liked a post ("likes", by post id), or a user's followers or following (by
 * user id). A row opens the person's profile, its button follows or unfollows them.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.SellaVikRepository

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeopleListScreen(
    repository: SellaVikRepository,
    kind: String,
    id: Long,
    onBack: () -> Unit,
    onAuthorClick: (Long) -> Unit,
    onShowMessage: (String) -> Unit,
) {
    // Replaced only on success; a failed load leaves whatever list was there.
    val users = remember { mutableStateOf<List<PersonItem>>(emptyList()) }
    // Starts true so the first frame shows the spinner instead of the empty-list text.
    val isLoading = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // Keyed on kind and id: changing either cancels a running load and starts a new one. The old
    // list stays in users until a new one succeeds.
    LaunchedEffect(kind, id) {
        isLoading.value = true
        // Any kind other than "likes" or "followers" loads the following list; the title below
        // uses the same fallback.
        when (kind) {
            "likes" -> repository.fetchPostLikes(id)
            "followers" -> repository.fetchFollowers(id)
            else -> repository.fetchFollowing(id)
        }.onSuccess { users.value = it }.onFailure { onShowMessage(it.message ?: "Не удалось загрузить список") }
        // Runs after either outcome, so a failed first load ends with the empty text plus the
        // error message rather than a spinner.
        isLoading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (kind) {
                            "likes" -> "Оценили"
                            "followers" -> "Подписчики"
                            else -> "Подписки"
                        }
                    )
                },
                navigationIcon = { BackButton(onBack) },
                windowInsets = WindowInsets(0, 0, 0, 0)
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: the spinner shows only while loading with nothing to show, so
            // a reload over an existing list keeps the list on screen.
            when {
                isLoading.value && users.value.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                users.value.isEmpty() -> Text(
                    "Здесь пока никого нет",
                    Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // PeopleListLazyContent returns a function that is applied to this
                    // LazyListScope. It gets the users holder, plus the scope and repository that
                    // the rows' follow buttons use.
                    PeopleListLazyContent(users, onAuthorClick, scope, repository, onShowMessage)(this)
                }
            }
        }
    }
}
