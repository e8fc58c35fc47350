/*
 * Shows the main feed: a stories row, then a paged list of posts, with pull-to-refresh, a retry
 * view and dialogs for viewing and creating stories. All screen state lives in remember slots
 * inside FeedScreen. The local functions fetchFeed, loadInitial and loadMore write to that state
 * from coroutines on the composable's scope, and recomposition shows the result. A change of
 * refreshKey reloads the first page, and pull-to-refresh reloads it while the current list stays
 * visible. Post actions go through a PostActionHandler that edits the list through an updater
 * callback.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.data.SwiftUser
import ru.sellavik.app.data.UnauthorizedException
import ru.sellavik.app.ui.components.PostActionHandler

/**
 * A currentUserId of 0 means no post offers deletion. An UnauthorizedException is routed to
 * onUnauthorized only when loading the first page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(
    repository: SellaVikRepository,
    currentUserId: Long,
    myAvatar: String,
    refreshKey: Int,
    onPostClick: (Long) -> Unit,
    onAuthorClick: (Long) -> Unit,
    onUsernameClick: (String) -> Unit,
    onHashtagClick: (String) -> Unit,
    onViewLikes: (Long) -> Unit,
    onUnauthorized: () -> Unit,
    onShowMessage: (String) -> Unit
) {
    // posts is always replaced with a new list, never mutated, so every edit triggers
    // recomposition. Whether it is empty decides which of the three branches below renders.
    // The states are objects so that the feed's parts (stories item, rows, empty state, footer)
    // read and write the same values.
    val postsState = remember { mutableStateOf<List<PostItem>>(emptyList()) }
    var posts by postsState
    val swiftsState = remember { mutableStateOf<List<SwiftUser>>(emptyList()) }
    val swifts by swiftsState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val loadingMoreState = remember { mutableStateOf(false) }
    // hasMore starts true, so the load-more item shows until a page shorter than 10 arrives.
    val hasMoreState = remember { mutableStateOf(true) }
    val hasMore by hasMoreState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Null keeps the story viewer closed. A number opens it at that index in swifts.
    val viewedSwiftIndexState = remember { mutableStateOf<Int?>(null) }
    var viewedSwiftIndex by viewedSwiftIndexState
    val showCreateSwiftState = remember { mutableStateOf(false) }
    var showCreateSwift by showCreateSwiftState
    val scope = rememberCoroutineScope()
    val pullToRefreshState = rememberPullToRefreshState()
    // The handler is rebuilt only when repository changes. Its updater reads the current posts
    // state at call time, so it never works on a stale list.
    val postHandler = remember(repository) {
        PostActionHandler(repository, scope, { updater -> posts = updater(posts) }, onShowMessage)
    }

    fun loadInitial() =
        loadInitial(scope, loadingState, repository, errorState, swiftsState, postsState, hasMoreState, onUnauthorized)

    // This runs on first composition and again each time refreshKey changes.
    LaunchedEffect(refreshKey) {
        loadInitial()
    }

    if (pullToRefreshState.isRefreshing) {
        // This effect enters composition when refreshing starts, and its constant key makes it run
        // once per refresh. endRefresh comes after fetchFeed so the indicator stays until the data
        // is in.
        LaunchedEffect(true) {
            fetchFeed(scope, repository, errorState, swiftsState, postsState, hasMoreState, onUnauthorized)
            pullToRefreshState.endRefresh()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(pullToRefreshState.nestedScrollConnection)
    ) {
        when {
            loading && posts.isEmpty() -> {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.align(androidx.compose.ui.Alignment.Center)
                )
            }
            // The error view replaces the list only when there are no posts. With posts present,
            // the list keeps rendering.
            error != null && posts.isEmpty() -> {
                Column(
                    modifier = Modifier
                        .align(androidx.compose.ui.Alignment.Center)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(error!!, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(12.dp))
                    Button(onClick = { loadInitial() }) { FeedRetryLabel() }
                }
            }
            else -> {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The stories row is always the first item, under a fixed key.
                    item(key = "stories_bar") {
                        with(StoriesBarItem(myAvatar, swiftsState, showCreateSwiftState, viewedSwiftIndexState)) { Content() }
                    }
                    // An empty feed still shows the stories row above the empty state, which
                    // offers a reload.
                    if (posts.isEmpty()) {
                        item {
                            with(
                                EmptyFeedItem(scope, loadingState, repository, errorState, swiftsState, postsState, hasMoreState, onUnauthorized)
                            ) { Content() }
                        }
                    } else {
                        val row = FeedItemContent(
                            posts, postHandler, currentUserId, onPostClick, onAuthorClick, onUsernameClick,
                            onHashtagClick, onViewLikes, scope, repository, onShowMessage, postsState
                        )
                        items(posts.size, key = { posts[it].id }) { index -> row(this, index) }
                        // The load-more item is appended only while more pages may exist.
                        if (hasMore) {
                            item {
                                LoadMoreFooter(loadingMoreState, scope, postsState, hasMoreState, repository, onShowMessage)
                            }
                        }
                    }
                }
            }
        }
        // The container is drawn after the content, so it sits on top at the top edge.
        PullToRefreshContainer(
            state = pullToRefreshState,
            modifier = Modifier.align(androidx.compose.ui.Alignment.TopCenter)
        )
    }

    // The viewer opens only when there are stories. Closing it reloads them, so changes made while
    // viewing are picked up.
    viewedSwiftIndex?.let { startIndex ->
        if (swifts.isNotEmpty()) {
            SwiftViewerDialog(
                swifts = swifts,
                startIndex = startIndex,
                repository = repository,
                onDismiss = {
                    viewedSwiftIndex = null
                    scope.loadSwifts(repository, swiftsState)
                }
            )
        }
    }

    // A successful creation closes the dialog, reports success and reloads the stories row.
    if (showCreateSwift) {
        CreateSwiftDialog(
            repository = repository,
            onDismiss = { showCreateSwift = false },
            onCreated = {
                showCreateSwift = false
                onShowMessage("История опубликована")
                scope.loadSwifts(repository, swiftsState)
            },
            onShowMessage = onShowMessage
        )
    }
}

// This is fire-and-forget. On failure the previous swifts stay shown.
internal fun CoroutineScope.loadSwifts(repository: SellaVikRepository, swifts: MutableState<List<SwiftUser>>) {
    launch {
        repository.getSwifts().onSuccess { swifts.value = it }
    }
}

// This is a suspend function so that the pull-to-refresh effect can wait for it before ending
// the refresh. Clearing error first stops an old message from showing after a successful
// reload.
internal suspend fun fetchFeed(
    scope: CoroutineScope,
    repository: SellaVikRepository,
    errorText: MutableState<String?>,
    swifts: MutableState<List<SwiftUser>>,
    posts: MutableState<List<PostItem>>,
    hasMore: MutableState<Boolean>,
    onUnauthorized: () -> Unit,
) {
    errorText.value = null
    scope.loadSwifts(repository, swifts)
    repository.getFeeds(offset = null)
        .onSuccess { list ->
            posts.value = list
            // A full page means more may follow. For example, 10 posts keeps hasMore true,
            // while 7 posts sets it false and hides the load-more item.
            hasMore.value = list.size >= 10
        }
        .onFailure { err ->
            if (err is UnauthorizedException) onUnauthorized()
            else errorText.value = err.message ?: "Не удалось загрузить ленту"
        }
}

// The spinner only shows while posts is empty, so reloading a filled feed keeps the list on
// screen.
internal fun loadInitial(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    repository: SellaVikRepository,
    errorText: MutableState<String?>,
    swifts: MutableState<List<SwiftUser>>,
    posts: MutableState<List<PostItem>>,
    hasMore: MutableState<Boolean>,
    onUnauthorized: () -> Unit,
) {
    scope.launch {
        isLoading.value = true
        fetchFeed(scope, repository, errorText, swifts, posts, hasMore, onUnauthorized)
        isLoading.value = false
    }
}

internal fun CoroutineScope.loadMore(
    posts: MutableState<List<PostItem>>,
    isLoadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    repository: SellaVikRepository,
    onShowMessage: (String) -> Unit,
) {
    // The paging offset comes from the last loaded post. With no posts there is nothing to
    // page from, so nothing is requested.
    val offset = posts.value.lastOrNull()?.pagingOffset() ?: return
    // This guard stops repeated calls from the load-more item starting overlapping requests.
    if (isLoadingMore.value || !hasMore.value) return
    launch {
        isLoadingMore.value = true
        repository.getFeeds(offset = offset)
            .onSuccess { list ->
                if (list.isEmpty()) hasMore.value = false
                else {
                    // Pages can overlap, so posts already present are dropped by id. The
                    // LazyColumn below keys items by id and needs those keys unique.
                    val existingIds = posts.value.map { it.id }.toSet()
                    posts.value = posts.value + list.filter { it.id !in existingIds }
                    hasMore.value = list.size >= 10
                }
            }
            .onFailure { err ->
                onShowMessage(err.message ?: "Ошибка подгрузки")
            }
        // This runs after either outcome, because onSuccess and onFailure only run callbacks
        // and do not throw.
        isLoadingMore.value = false
    }
}

@Composable
private fun FeedRetryLabel() {
    Text("Повторить")
}

/** The empty feed's reload button label. */
internal fun feedRetryButtonContent(): @Composable RowScope.() -> Unit = { Text("Обновить") }
