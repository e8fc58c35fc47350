/*
 * Shows a two-tab screen: the first tab lists pending follow requests followed by notifications,
 * and the second lists mentions. All screen state is remembered Compose state inside
 * NotificationsScreen. One suspend loader fills that state on first display, on every tab switch
 * and on pull-to-refresh. Rows get navigation and message callbacks, and follow-request rows can
 * replace the followRequests list through a setter lambda. subjectLabel maps subject codes to
 * Russian phrases.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import ru.sellavik.app.data.NotificationItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    repository: SellaVikRepository,
    onPostClick: (Long) -> Unit,
    onAuthorClick: (Long) -> Unit,
    onShowMessage: (String) -> Unit
) {
    val tabIndex = remember { mutableIntStateOf(0) }
    var items by remember { mutableStateOf<List<NotificationItem>>(emptyList()) }
    // An object, so that the request rows and the header read and rewrite the same list.
    val followRequests = remember { mutableStateOf<List<PersonItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The tab index decides which feed is requested, and this string is also the key that restarts
    // the load effect below.
    val type = if (tabIndex.intValue == 0) "notifs" else "mentions"

    // Follow requests are fetched only for the first tab, and a failure there is ignored, so the
    // previous list stays. A notifications failure stores its message and leaves items unchanged.
    suspend fun loadData() {
        errorText = null
        if (tabIndex.intValue == 0) {
            repository.fetchFollowRequests().onSuccess { followRequests.value = it }
        }
        repository.getNotifications(type)
            .onSuccess { items = it }
            .onFailure { errorText = it.message }
    }

    val pullState = rememberPullToRefreshState()
    // Keying on type makes a tab switch cancel any running load and start a new one with the
    // spinner shown.
    LaunchedEffect(type) {
        // The other tab's items are not shown while this tab loads, nor after it fails.
        items = emptyList()
        isLoading = true
        loadData()
        isLoading = false
    }
    // This effect enters composition only while refreshing and runs once. endRefresh clears
    // isRefreshing, which removes the effect so that the next pull launches a fresh load; without
    // it the indicator would stay.
    if (pullState.isRefreshing) {
        LaunchedEffect(true) {
            loadData()
            pullState.endRefresh()
        }
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        TabRow(selectedTabIndex = tabIndex.intValue) {
            Tab(selected = tabIndex.intValue == 0, onClick = SelectFirstTab(tabIndex), text = { Text("Уведомления") })
            Tab(selected = tabIndex.intValue == 1, onClick = SelectSecondTab(tabIndex), text = { Text("Упоминания") })
        }
        Box(modifier = Modifier.fillMaxSize().nestedScroll(pullState.nestedScrollConnection)) {
            when {
                isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                // On the first tab the error text replaces the content only when there are no
                // follow requests; otherwise the list is shown even if loading notifications
                // failed. The mentions tab shows no requests, so its error always shows.
                !errorText.isNullOrBlank() && (tabIndex.intValue != 0 || followRequests.value.isEmpty()) -> Text(
                    errorText!!,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    color = MaterialTheme.colorScheme.error
                )
                items.isEmpty() && (tabIndex.intValue != 0 || followRequests.value.isEmpty()) -> Text("Уведомлений пока нет", modifier = Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The list survives tab switches, so this check keeps follow requests on the
                    // first tab only.
                    if (tabIndex.intValue == 0 && followRequests.value.isNotEmpty()) {
                        item { FollowRequestsHeader(followRequests) }
                        // Keying rows by request keeps each row's composition tied to its person
                        // when the list is replaced; the "req_" prefix keeps them apart from the
                        // notifications' ids in the same list.
                        items(followRequests.value, key = RequestKey) { person ->
                            FollowRequestRow(person, onAuthorClick, scope, repository, onShowMessage, followRequests)
                        }
                    }
                    items(items, key = { NotificationKey(it) ?: it.id }) { item ->
                        NotificationRow(item, onPostClick, onAuthorClick)
                    }
                }
            }
            // The container is drawn last in the Box, so it sits over the spinner, message or
            // list.
            PullToRefreshContainer(modifier = Modifier.align(Alignment.TopCenter), state = pullState)
        }
    }
}

/**
 * Unknown codes fall through unchanged, so a subject such as "poll" is displayed as "poll".
 */
internal fun subjectLabel(subject: String): String = when (subject) {
    "subscribe" -> "подписался(-ась) на вас"
    "subscribe_request" -> "отправил(а) запрос на подписку"
    "subscribe_accept" -> "принял(а) ваш запрос на подписку"
    "like" -> "оценил(а) ваш пост"
    "repost" -> "сделал(а) репост вашей публикации"
    "reply" -> "ответил(а) на ваш пост"
    "mention" -> "упомянул(а) вас"
    else -> subject
}
