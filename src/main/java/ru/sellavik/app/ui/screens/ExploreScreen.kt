/*
 * Renders a search screen with a query field, three result tabs (posts, people, hashtags) and a
 * result area, and fetches results from the repository on demand. Every search goes through
 * runSearch, which stores results only in the list of the tab it was run for, so each tab keeps
 * its last results until searched again. The result box picks one view from shared state in a
 * fixed order: loading, error, first-use prompt, per-tab empty text, then the list. Post actions
 * go through a PostActionHandler that rewrites the shared posts list, and follow changes patch the
 * people list in place.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.HashtagItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.data.resolveMediaUrl
import ru.sellavik.app.ui.components.PostActionHandler
import ru.sellavik.app.ui.theme.BrandBlue

@Composable
fun ExploreScreen(
    repository: SellaVikRepository,
    currentUserId: Long,
    initialQuery: String = "",
    onPostClick: (Long) -> Unit,
    onAuthorClick: (Long) -> Unit,
    onUsernameClick: (String) -> Unit,
    onViewLikes: (Long) -> Unit,
    onShowMessage: (String) -> Unit
) {
    // Keying remember on initialQuery resets the field to the new value whenever the caller passes
    // a different initial query; otherwise edits survive recomposition. The states are objects
    // shared with the screen's parts (tab selectors, search actions, rows); errorText is blank
    // when there is no error.
    val query = remember(initialQuery) { mutableStateOf(initialQuery) }
    val tabIndex = remember { mutableIntStateOf(0) }
    val posts = remember { mutableStateOf<List<PostItem>>(emptyList()) }
    val people = remember { mutableStateOf<List<PersonItem>>(emptyList()) }
    val hashtags = remember { mutableStateOf<List<HashtagItem>>(emptyList()) }
    val isLoading = remember {
        mutableStateOf(false)
    }
    val hasSearched = remember {
        mutableStateOf(false)
    }
    val errorText = remember {
        mutableStateOf("")
    }
    val scope = rememberCoroutineScope()
    val search = ExploreScreenRunSearchAction(scope, query, tabIndex, repository, isLoading, hasSearched, errorText, posts, people, hashtags)

    // The handler is built once per repository and keeps the scope and onShowMessage it was first
    // given. Its updatePosts lambda applies a transform to the current posts state, so likes,
    // saves and deletes change the displayed list without a new search.
    val postHandler = remember(repository) {
        PostActionHandler(
            repository = repository,
            scope = scope,
            onPostsUpdated = { transform -> posts.value = transform(posts.value) },
            onError = onShowMessage
        )
    }

    // Runs on first composition and again whenever initialQuery changes; a blank value does
    // nothing, so opening the screen without a query shows the prompt.
    LaunchedEffect(initialQuery) {
        if (initialQuery.isNotBlank()) {
            query.value = initialQuery
            tabIndex.intValue = 0
            // Explicit arguments force the posts tab and the new text, instead of relying on the
            // defaults reading state that was just written above.
            runSearch(scope, query, tabIndex, repository, isLoading, hasSearched, errorText, posts, people, hashtags, initialQuery, 0)
        }
    }

    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            placeholder = { Text("Поиск по SellaVik") },
            trailingIcon = {
                IconButton(onClick = search) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = "Искать"
                    )
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() }),
            shape = RoundedCornerShape(24.dp)
        )
        // Each tab switches the selection and, if the field holds non-blank text, searches that
        // tab again. With a blank field only the selection changes, and the tab shows whatever it
        // last loaded.
        TabRow(selectedTabIndex = tabIndex.intValue) {
            Tab(
                selected = tabIndex.intValue == 0,
                onClick = ExploreScreenSelectFirstTab(tabIndex, query, scope, repository, isLoading, hasSearched, errorText, posts, people, hashtags),
                text = { Text("Посты") }
            )
            Tab(
                selected = tabIndex.intValue == 1,
                onClick = ExploreScreenSelectSecondTab(tabIndex, query, scope, repository, isLoading, hasSearched, errorText, posts, people, hashtags),
                text = { Text("Люди") }
            )
            Tab(
                selected = tabIndex.intValue == 2,
                onClick = ExploreScreenSelectThirdTab(tabIndex, query, scope, repository, isLoading, hasSearched, errorText, posts, people, hashtags),
                text = { Text("Хэштеги") }
            )
        }
        // Branch order matters: loading wins over everything, and an error hides results on every
        // tab. For example, a people search that returned an empty list shows "Пользователи не
        // найдены" only when not loading, errorText is blank and hasSearched is true.
        Box(Modifier.fillMaxSize()) {
            if (isLoading.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
            else if (errorText.value.isNotBlank()) Text(
                errorText.value,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.align(Alignment.Center).padding(24.dp)
            )
            else if (!hasSearched.value) Text(
                "Введите запрос для поиска по SellaVik",
                Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            else if (tabIndex.intValue == 0 && posts.value.isEmpty()) Text(
                "Посты не найдены",
                Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            else if (tabIndex.intValue == 1 && people.value.isEmpty()) Text(
                "Пользователи не найдены",
                Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            else if (tabIndex.intValue == 2 && hashtags.value.isEmpty()) Text(
                "Хэштеги не найдены",
                Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            else if (tabIndex.intValue == 0) LazyColumn(Modifier.fillMaxSize()) {
                // Keys must be unique within the list; using the post id keeps each card's
                // identity stable when the handler replaces or removes entries.
                val list = posts.value
                items(list.size, key = { list[it].id }) { index ->
                    ExploreScreenPostItemContent(
                        list, currentUserId, onPostClick, onAuthorClick, onUsernameClick, postHandler, onViewLikes,
                        query, scope, tabIndex, repository, isLoading, hasSearched, errorText, posts, people, hashtags
                    )(this, index)
                }
            }
            else if (tabIndex.intValue == 1) LazyColumn(Modifier.fillMaxSize()) {
                // A follow writes the returned state into the matching person of the shared list.
                val list = people.value
                items(list.size, key = PersonItemsKey(PersonIdSelector, list), contentType = PersonItemsContentType(PersonNullContentType, list)) { index ->
                    PersonItemContent(list, onAuthorClick, scope, repository, people, onShowMessage)(this, index)
                }
            }
            else LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by the hashtag's id: two results may carry the same tag text.
                val list = hashtags.value
                items(list.size, key = { HashtagIdSelector(list[it]) }, contentType = { HashtagNullContentType(list[it]) }) { index ->
                    ExploreScreenItemContent(
                        list, query, tabIndex, scope, repository, isLoading, hasSearched, errorText, posts, people, hashtags
                    )(this, index)
                }
            }
        }
    }
}

/**
 * Shows one person row with avatar, name, handle, optional bio and optional follow button,
 * followed by a divider. Clicking anywhere on the row calls onClick, while the button calls
 * onToggleFollow.
 */
@Composable
fun PersonRow(person: PersonItem, onClick: () -> Unit, onToggleFollow: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar path goes through resolveMediaUrl before loading; the surfaceVariant
        // background stays visible while the image is missing.
        AsyncImage(
            model = resolveMediaUrl(person.avatar),
            contentDescription = person.name,
            modifier = Modifier.size(46.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank display name falls back to the username so the bold line is never empty.
                Text(
                    if (person.name.isBlank()) person.username else person.name,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // verified is a string, and the badge appears only when it equals "1"; any other
                // value shows no badge.
                if (person.verified == "1") {
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Default.Verified,
                        contentDescription = null,
                        tint = BrandBlue,
                        modifier = Modifier.size(15.dp)
                    )
                }
            }
            Text("@${person.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The bio, capped at two lines, and its spacer are left out entirely when blank, so
            // rows without a bio stay compact.
            if (person.about.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(person.about, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The button is hidden when isUser is true or no callback is given. Its label and style
        // come from isFollowing, and both states call the same callback, so the repository result
        // decides the new state.
        if (!person.isUser && onToggleFollow != null) {
            Spacer(Modifier.width(8.dp))
            if (person.isFollowing) OutlinedButton(onClick = onToggleFollow) { Text("Вы подписаны") }
            else Button(onClick = onToggleFollow) { Text("Подписаться") }
        }
    }
    // The divider is outside the Row, so it spans the full width below the row's padding and is
    // not part of the clickable area.
    HorizontalDivider(thickness = 0.8.dp, color = MaterialTheme.colorScheme.outlineVariant)
}

/**
 * Searches searchText (the query by default) on customTab (the selected tab by default). A text
 * that is empty after trimming returns before any state changes, so hasSearched stays false and
 * the prompt stays visible. Only the list for customTab is replaced; a failure keeps the old list
 * and puts the exception message in errorText.
 */
internal fun runSearch(
    scope: CoroutineScope,
    query: MutableState<String>,
    tabIndex: MutableIntState,
    repository: SellaVikRepository,
    isLoading: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    errorText: MutableState<String>,
    posts: MutableState<List<PostItem>>,
    people: MutableState<List<PersonItem>>,
    hashtags: MutableState<List<HashtagItem>>,
    searchText: String = query.value,
    customTab: Int = tabIndex.intValue,
) {
    val q = searchText.trim()
    if (q.isEmpty()) return
    scope.launch {
        // These flags are set inside the coroutine, so the spinner appears once the launched
        // block starts; errorText is cleared so a previous failure does not hide the new
        // results.
        isLoading.value = true
        hasSearched.value = true
        errorText.value = ""
        when (customTab) {
            0 -> repository.searchPosts(q)
                .onSuccess { posts.value = it }
                .onFailure { errorText.value = it.message.orEmpty() }
            1 -> repository.searchPeople(q)
                .onSuccess { people.value = it }
                .onFailure { errorText.value = it.message.orEmpty() }
            else -> repository.searchHashtags(q)
                .onSuccess { hashtags.value = it }
                .onFailure { errorText.value = it.message.orEmpty() }
        }
        // Reached after both success and failure, so the spinner always clears when the
        // repository call returns normally.
        isLoading.value = false
    }
}
