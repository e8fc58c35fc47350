/*
 * Shows the user's bookmarked posts as a paged list with pull-to-refresh. The composable keeps the
 * list, the loading flags and a has-more flag in remembered state. loadInitial fetches the first
 * page when the screen opens and again on each refresh, and a "show more" button appends the next
 * page, starting from the last post's paging offset. Post actions go through a PostActionHandler
 * that rewrites the same list through a transform callback, and un-bookmarking a post also removes
 * it from the list here.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.ui.components.PostActionHandler
import ru.sellavik.app.ui.components.PostCard

// ═══════════════════════════════════════════════════════════
//  BookmarksScreen — Сохранённые публикации
//
//  Параметры:
//    onViewLikes — навигация к экрану лайкнувших
// ═══════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookmarksScreen(
    repository: SellaVikRepository,
    currentUserId: Long,
    onBack: () -> Unit,
    onPostClick: (Long) -> Unit,
    onAuthorClick: (Long) -> Unit,
    onUsernameClick: (String) -> Unit,
    onHashtagClick: (String) -> Unit,
    onViewLikes: (postId: Long) -> Unit,
    onShowMessage: (String) -> Unit
) {
    var posts by remember { mutableStateOf<List<PostItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isLoadingMore by remember { mutableStateOf(false) }
    // Starts true so the footer can appear, then loadInitial sets it from the first page's size
    // and an empty follow-up page clears it.
    var hasMore by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val pullState = rememberPullToRefreshState()

    // The callback applies the handler's transform to the posts state as it is when the callback
    // runs, so updates build on the current list.
    val actions = remember(repository) {
        PostActionHandler(repository, scope, { posts = it(posts) }, onShowMessage)
    }

    // Keyed on Unit, so it runs once when the screen enters composition. Only this first load sets
    // isLoading, so a pull-to-refresh keeps the existing list on screen instead of the spinner.
    LaunchedEffect(Unit) {
        isLoading = true
        loadInitial(repository, { posts = it }, { hasMore = it }, onShowMessage)
        isLoading = false
    }

    if (pullState.isRefreshing) {
        // The effect starts when isRefreshing becomes true. endRefresh clears the flag, which
        // removes this block on the next recomposition. Because onFailure does not throw,
        // endRefresh is still reached when the load fails.
        LaunchedEffect(true) {
            loadInitial(repository, { posts = it }, { hasMore = it }, onShowMessage)
            pullState.endRefresh()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Закладки") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад")
                    }
                },
                windowInsets = WindowInsets(0)
            )
        },
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding).nestedScroll(pullState.nestedScrollConnection)
        ) {
            // Loading is checked before emptiness, so an empty list shows the placeholder text
            // only after the first load has finished.
            when {
                isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                posts.isEmpty() -> Text(
                    "Сохранённых публикаций пока нет",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.align(Alignment.Center)
                )
                else -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // A null offsetId counts as 0, so post 42 with no offset gets the key
                        // "42_0", and the same id with another offset gets a different key.
                        // Toggling a bookmark here also filters that post out of the list at once.
                        items(posts, key = { "${it.id}_${it.offsetId ?: 0L}" }) { post ->
                            PostCard(
                                post = post, currentUserId = currentUserId,
                                onPostClick = onPostClick, onAuthorClick = onAuthorClick,
                                onUsernameClick = onUsernameClick, onHashtagClick = onHashtagClick,
                                onToggleLike = actions::toggleLike, onToggleRepost = actions::toggleRepost,
                                onToggleBookmark = {
                                    actions.toggleBookmark(it)
                                    posts = posts.filter { p -> p.id != it }
                                },
                                onVotePoll = actions::votePoll, onDeletePost = actions::deletePost,
                                onViewLikes = onViewLikes
                            )
                        }
                        // The footer item exists only while more pages are expected.
                        if (hasMore) {
                            item {
                                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                    // While a page loads, the spinner replaces the button, so it
                                    // cannot be tapped again until isLoadingMore is reset.
                                    if (isLoadingMore) CircularProgressIndicator()
                                    else OutlinedButton(onClick = {
                                        posts.lastOrNull()?.pagingOffset()?.let { offset ->
                                            scope.launch {
                                                isLoadingMore = true
                                                repository.getBookmarks(offset).onSuccess {
                                                    // An empty page ends paging. Otherwise the page is
                                                    // appended, and a failed request leaves both the
                                                    // list and hasMore as they were.
                                                    if (it.isEmpty()) hasMore = false
                                                    else posts = posts + it
                                                }.onFailure { onShowMessage(it.message ?: "Ошибка загрузки закладок") }
                                                // This runs after the request whatever its result,
                                                // so the button comes back.
                                                isLoadingMore = false
                                            }
                                        }
                                    }) { Text("Показать ещё") }
                                }
                            }
                        }
                    }
                }
            }
            // Placed after the content in the Box so the indicator draws on top of the list at the
            // top centre.
            PullToRefreshContainer(state = pullState, modifier = Modifier.align(Alignment.TopCenter))
        }
    }
}

/** Загрузка первой страницы закладок. */
private suspend fun loadInitial(
    repository: SellaVikRepository,
    setPosts: (List<PostItem>) -> Unit,
    setHasMore: (Boolean) -> Unit,
    onError: (String) -> Unit
) {
    // A null offset asks for the first page. hasMore is true when at least 10 items arrive: 10
    // gives true, 7 gives false. If the error has no message, a fixed text is shown instead.
    repository.getBookmarks(null)
        .onSuccess { setPosts(it); setHasMore(it.size >= 10) }
        .onFailure { onError(it.message ?: "Ошибка загрузки закладок") }
}
