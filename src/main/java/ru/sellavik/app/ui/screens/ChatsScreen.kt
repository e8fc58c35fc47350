/*
 * Shows the signed-in user's list of private dialogs and a dialog for finding someone to start a
 * new one with. ChatsScreen keeps the list in local Compose state and fills it from
 * repository.getChats() through one local loadChats function. Four triggers call loadChats: the
 * first composition, an 8-second polling loop, every change of NotificationSync.unreadChats, and a
 * pull-to-refresh gesture. NewChatUserPickerDialog searches people as the query is typed and hands
 * the chosen person back. ChatsScreen closes the dialog and opens the chat through the same
 * onChatClick callback that list rows use.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.sellavik.app.data.ChatItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.UnauthorizedException
import ru.sellavik.app.notifications.NotificationSync
import ru.sellavik.app.ui.theme.BrandBlue
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Интервал опроса списка диалогов, пока экран чатов открыт. */
private const val CHATS_LIST_POLL_MS = 8_000L

/**
 * Draws one of four states: spinner, error with retry, empty placeholder, or the chat list. The
 * floating button and the pull indicator sit on top of all four. onChatClick receives the peer id
 * and a display title. onUnauthorized is called whenever a load fails with UnauthorizedException,
 * including a failure during polling.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    repository: SellaVikRepository,
    currentUserId: Long,
    onChatClick: (userId: Long, userName: String) -> Unit,
    onUnauthorized: () -> Unit = {}
) {
    // Holds the last successful result only. A failed load never clears it, so once something has
    // been shown, later errors leave it on screen.
    var chats by remember { mutableStateOf<List<ChatItem>>(emptyList()) }
    // Starts as true so the first frame shows the spinner. It also makes the unread-counter effect
    // skip its very first run, which leaves the initial load to the polling effect alone.
    var isLoading by remember { mutableStateOf(true) }
    // Is non-null only after a non-auth failure that happened while the list was empty. It is
    // reset at the start of every load.
    var errorText by remember { mutableStateOf<String?>(null) }
    // Is set by both the empty-state button and the floating button, and is cleared on dismiss or
    // on selection.
    var showNewChatDialog by remember { mutableStateOf(false) }
    // Подтягиваем чаты при изменении счётчика непрочитанных.
    val unreadChatsFromPush by NotificationSync.unreadChats.collectAsState()
    val pullState = rememberPullToRefreshState()
    // Is used by the retry and refresh buttons, whose click handlers cannot call the suspend
    // loadChats directly. Coroutines launched here are cancelled when ChatsScreen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Is shared by all triggers. showLoading only raises isLoading, and the spinner appears only
    // while chats is also empty. Every path ends with isLoading = false, whether the call
    // succeeded, failed or was unauthorized. Two calls can overlap, for example a poll and a pull.
    // In that case the state ends up with whichever call finishes last.
    suspend fun loadChats(showLoading: Boolean = false) {
        if (showLoading) isLoading = true
        // Clearing the error before the request means a retry shows the spinner instead of the old
        // message while it waits.
        errorText = null
        repository.getChats()
            .onSuccess { loaded ->
                chats = loaded
                errorText = null
            }
            .onFailure { error ->
                when (error) {
                    is UnauthorizedException -> {
                        // No error text is set here. The caller decides what happens next, and the
                        // spinner is still turned off below.
                        onUnauthorized()
                    }
                    else -> {
                        // Во время поллинга/автообновления не перекрываем текущий список ошибкой.
                        // Ошибку показываем только если список ещё пуст.
                        if (chats.isEmpty()) {
                            errorText = error.message ?: "Не удалось загрузить диалоги"
                        }
                    }
                }
            }
        // Runs after onSuccess or onFailure has finished, so the spinner never stays up after a
        // completed request.
        isLoading = false
    }

    // Пока вкладка «Чаты» открыта — периодически тянем список без спиннера.
    LaunchedEffect(Unit) {
        // Example: on first entry chats is empty, so the spinner shows. If the screen is
        // recomposed into a new effect while a list is already kept, the load stays silent.
        loadChats(showLoading = chats.isEmpty())
        while (isActive) {
            // The loop is cancelled with the effect when the screen leaves composition. isActive
            // together with the cancellable delay ends it, with no explicit stop.
            delay(CHATS_LIST_POLL_MS)
            loadChats(showLoading = false)
        }
    }

    // Тихое автообновление при изменении счётчика непрочитанных (без спиннера).
    LaunchedEffect(unreadChatsFromPush) {
        // Is keyed on the counter value, so it reruns whenever the counter changes. While a load
        // that shows the spinner is running, this one is skipped so the two do not stack.
        if (!isLoading) {
            loadChats(showLoading = false)
        }
    }

    if (pullState.isRefreshing) {
        // The effect lives only while isRefreshing is true. endRefresh makes the if-block drop out
        // of composition. The next pull then enters it again and starts a fresh effect, even
        // though the key is the same constant.
        LaunchedEffect(true) {
            loadChats(showLoading = false)
            // Is called only after loadChats returns, so the indicator stays visible for the whole
            // request, including failed ones.
            pullState.endRefresh()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(pullState.nestedScrollConnection)
    ) {
        // The checks run in priority order. An existing list always wins over the spinner and the
        // error, so polling failures never replace visible chats.
        if (isLoading && chats.isEmpty()) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        } else if (!errorText.isNullOrBlank() && chats.isEmpty()) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // This branch runs only when errorText is non-blank, so the non-null assertion
                // holds here.
                Text(
                    text = errorText!!,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center
                )
                // Forces the spinner even though chats is empty, because the first load already
                // failed.
                Button(
                    onClick = {
                        scope.launch {
                            isLoading = true
                            loadChats(showLoading = true)
                        }
                    }
                ) {
                    Text("Повторить")
                }
            }
        } else if (chats.isEmpty()) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    imageVector = Icons.Outlined.Email,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "Личных сообщений пока нет",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "Нажмите кнопку ниже, чтобы найти пользователя и начать переписку",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(4.dp))
                // Opens the same picker as the floating button. The button is offered here because
                // an empty list gives no other way into a chat.
                Button(onClick = { showNewChatDialog = true }) {
                    Text("Найти собеседника")
                }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            isLoading = true
                            loadChats(showLoading = true)
                        }
                    }
                ) {
                    Text("Обновить")
                }
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by peer id, so each peer can appear only once in the list;
                // Compose rejects duplicate keys. Reordering after a poll moves existing rows
                // instead of rebuilding them.
                items(chats, key = { chat -> chat.userId }) { chat ->
                    val primaryColor = MaterialTheme.colorScheme.primary
                    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
                    val isUnread = chat.unreadCount() > 0
                    // Falls back from name to username to a fixed word. Example: name "  " and
                    // username "" give "Пользователь". The result is therefore never empty, and
                    // first() below always has a character.
                    val peerLabel = chat.name?.takeIf { it.isNotBlank() }
                        ?: chat.username.orEmpty().ifBlank { "Пользователь" }

                    // drawBehind comes before the paddings, so the 4 dp unread bar covers the full
                    // row height. The extra 4 dp start padding moves the content clear of the bar,
                    // so read and unread rows line up the same way. clickable also comes before
                    // padding, so the whole padded area responds to taps.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .drawBehind {
                                if (isUnread) {
                                    drawRect(
                                        color = primaryColor,
                                        size = Size(4.dp.toPx(), size.height)
                                    )
                                }
                            }
                            .clickable { onChatClick(chat.userId, peerLabel) }
                            .padding(start = if (isUnread) 4.dp else 0.dp)
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .background(primaryColor, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // The initial is taken from peerLabel rather than from the name, so
                            // rows without a name show the first letter of the username or of the
                            // fallback word.
                            Text(
                                text = peerLabel.first().uppercase(),
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                fontSize = 18.sp
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = peerLabel,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            Text(
                                text = "@${chat.username.orEmpty()}",
                                color = onSurfaceVariant,
                                fontSize = 12.sp,
                                maxLines = 1
                            )
                            // A blank last message is replaced by a placeholder so the row keeps
                            // its three-line height; media markers read as their labels.
                            Text(
                                text = chat.messagePreview(),
                                color = onSurfaceVariant,
                                maxLines = 1,
                                modifier = Modifier.padding(top = 4.dp)
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(
                                text = chat.safeTime(),
                                color = onSurfaceVariant,
                                fontSize = 12.sp
                            )
                            // The badge shows the raw count as text. Example: unreadCount 12
                            // prints "12" inside the same 24 dp circle.
                            if (chat.unreadCount() > 0) {
                                Box(
                                    modifier = Modifier
                                        .padding(top = 8.dp)
                                        .size(24.dp)
                                        .background(primaryColor, CircleShape),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = "${chat.unreadCount()}",
                                        color = Color.White,
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sits in the outer Box after the state content, so it is drawn above the spinner, error,
        // empty and list views alike.
        FloatingActionButton(
            onClick = { showNewChatDialog = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            shape = CircleShape,
            containerColor = BrandBlue,
            contentColor = Color.White
        ) {
            Icon(
                imageVector = Icons.Outlined.Edit,
                contentDescription = "Новый диалог"
            )
        }

        // Is declared last so the pull indicator draws above the list. It receives scroll deltas
        // through the nestedScroll connection on the parent Box.
        PullToRefreshContainer(
            modifier = Modifier.align(Alignment.TopCenter),
            state = pullState
        )
    }

    // The dialog is composed only while the flag is set, so its query and results are reset each
    // time it opens.
    if (showNewChatDialog) {
        // The title prefers a non-blank name, otherwise "@username". The flag is cleared before
        // onChatClick, so the dialog is already closed when navigation happens.
        NewChatUserPickerDialog(
            repository = repository,
            currentUserId = currentUserId,
            onDismiss = { showNewChatDialog = false },
            onSelectUser = { person ->
                showNewChatDialog = false
                val title = person.name.ifBlank { "@${person.username}" }
                onChatClick(person.id, title)
            }
        )
    }
}

/**
 * Searches people as the user types and shows one selectable row per result. It keeps no link to
 * the chat list; selection and closing are reported only through onSelectUser and onDismiss.
 */
@Composable
private fun NewChatUserPickerDialog(
    repository: SellaVikRepository,
    currentUserId: Long,
    onDismiss: () -> Unit,
    onSelectUser: (PersonItem) -> Unit
) {
    var query by remember { mutableStateOf("") }
    var people by remember { mutableStateOf<List<PersonItem>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }

    // Typing restarts this effect with each new query value. Restarting cancels the previous one
    // during its delay or its request, so only a pause of 350 ms sends a search.
    LaunchedEffect(query) {
        val trimmed = query.trim()
        // Example: "a" or " a " trims to one character. The results and the error are then cleared
        // without a request, and the hint text is shown instead.
        if (trimmed.length < 2) {
            people = emptyList()
            searchError = null
            return@LaunchedEffect
        }
        delay(350)
        isSearching = true
        searchError = null
        // From the results it drops the current user and any entry whose isUser is true. An empty
        // filtered list falls through to the "not found" message.
        repository.searchPeople(trimmed)
            .onSuccess { found ->
                people = found.filter { it.id != currentUserId && !it.isUser }
            }
            .onFailure {
                searchError = it.message ?: "Ошибка поиска"
            }
        // Is reached only if the effect was not cancelled first. A newer query that searches again
        // sets the flag anew.
        isSearching = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новый диалог") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Имя или @username") },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Outlined.Search,
                            contentDescription = null
                        )
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp)
                )
                Spacer(Modifier.height(10.dp))
                // The height limits keep the dialog from jumping in size while it switches between
                // the hint, the spinner and the result list. Longer result lists scroll inside the
                // 260 dp cap.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp, max = 260.dp)
                ) {
                    // The order matters. A running search hides stale results, and an error hides
                    // the length hint. The length check comes before the empty check, so short
                    // input is never reported as "not found".
                    when {
                        isSearching -> {
                            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                        }
                        !searchError.isNullOrBlank() -> {
                            Text(
                                text = searchError!!,
                                modifier = Modifier.align(Alignment.Center),
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                        query.trim().length < 2 -> {
                            Text(
                                text = "Введите минимум 2 символа для поиска собеседника",
                                modifier = Modifier.align(Alignment.Center),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        people.isEmpty() -> {
                            Text(
                                text = "Пользователи не найдены",
                                modifier = Modifier.align(Alignment.Center),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        else -> {
                            LazyColumn {
                                // Rows are keyed by person id, so each id can appear only once in
                                // the results.
                                items(people, key = { it.id }) { person ->
                                    Button(
                                        onClick = { onSelectUser(person) },
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(12.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = Color.Transparent,
                                            contentColor = MaterialTheme.colorScheme.onSurface
                                        ),
                                        contentPadding = androidx.compose.foundation.layout.PaddingValues(
                                            horizontal = 12.dp,
                                            vertical = 10.dp
                                        )
                                    ) {
                                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                            Box(
                                                modifier = Modifier
                                                    .size(36.dp)
                                                    .clip(CircleShape)
                                                    .background(MaterialTheme.colorScheme.surfaceVariant),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                // "?" appears only when the chosen string is empty.
                                                // Otherwise its first character is shown in upper
                                                // case.
                                                Text(
                                                    text = person.name.ifBlank { person.username }
                                                        .firstOrNull()
                                                        ?.uppercase()
                                                        ?: "?",
                                                    fontWeight = FontWeight.SemiBold,
                                                    color = MaterialTheme.colorScheme.onSurface
                                                )
                                            }
                                            Column(horizontalAlignment = Alignment.Start) {
                                                Text(
                                                    text = person.name.ifBlank { person.username },
                                                    fontWeight = FontWeight.SemiBold
                                                )
                                                Text(
                                                    text = "@${person.username}",
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                    fontSize = 12.sp,
                                                    fontWeight = FontWeight.Medium
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        }
    )
}
