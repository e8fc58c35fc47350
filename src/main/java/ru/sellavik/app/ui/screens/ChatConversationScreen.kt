/*
 * Renders a one-to-one conversation with the user identified by userId: it loads and polls
 * messages from the repository, merges them into one oldest-first list, and lets the user send
 * text, images and voice recordings, delete messages or block the user. All screen state lives in
 * remembered MutableStates that the local functions fetchMessages, loadOlderMessages, sendText,
 * sendImage and sendRecordedVoice read and write. The LaunchedEffect keyed on userId drives the
 * first load and a four-second polling loop. A sentinel item at the top of the list pulls older
 * pages. The bottom bar switches between text input, live recording and recorded preview according
 * to the recorder's state, while nullable states open the image, video and delete dialogs.
 */
package ru.sellavik.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ru.sellavik.app.data.ChatMessageItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.UnauthorizedException
import ru.sellavik.app.ui.components.FullscreenImageDialog
import ru.sellavik.app.ui.components.VideoPlayerDialog
import ru.sellavik.app.ui.components.VoiceCaptureState
import ru.sellavik.app.ui.components.VoicePlayerController
import ru.sellavik.app.ui.components.VoiceRecordingBar
import ru.sellavik.app.ui.components.VoicePreviewBar
import ru.sellavik.app.ui.components.VoiceRecorderController
import ru.sellavik.app.ui.components.rememberVoicePlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * onUnauthorized runs when a message fetch fails with UnauthorizedException, and onShowMessage
 * shows errors and the result of a block. onAuthorClick receives userId from the title and from
 * the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatConversationScreen(
    repository: SellaVikRepository,
    userId: Long,
    title: String,
    onBack: () -> Unit,
    onAuthorClick: (Long) -> Unit = {},
    onUnauthorized: () -> Unit = {},
    onShowMessage: (String) -> Unit,
) {
    // Kept oldest first: older pages are prepended, the first element's id is used as the paging
    // cursor, and the last index is treated as the newest message when scrolling.
    val messages = remember { mutableStateOf<List<ChatMessageItem>>(emptyList()) }
    // Starts true so the spinner shows before the first fetch completes; it only takes effect
    // while the list is empty.
    val isLoading = remember { mutableStateOf(true) }
    // Stays false until a fetch into an empty list returns a full page, so no top sentinel is
    // shown before then.
    val hasMoreOlder = remember { mutableStateOf(false) }
    // Set only when a fetch fails while no messages are loaded; it is cleared by any successful
    // fetch.
    val errorText = remember { mutableStateOf<String?>(null) }
    val inputText = remember { mutableStateOf("") }
    // Guards loadOlderMessages against starting a second history request while one is running.
    val isLoadingOlder = remember { mutableStateOf(false) }
    // Disables the attach, send and mic buttons, is passed to both voice bars and makes the image
    // picker ignore its result.
    val isSending = remember { mutableStateOf(false) }
    // A non-null value opens the fullscreen image dialog, and clearing it closes the dialog;
    // mediaPlayerUrl does the same for the video dialog.
    val fullscreenImageUrl = remember { mutableStateOf<String?>(null) }
    val mediaPlayerUrl = remember { mutableStateOf<String?>(null) }
    val menuExpanded = remember { mutableStateOf(false) }
    // A non-null message opens the delete confirmation; the long-press menu only sets it and never
    // deletes directly.
    val deleteCandidate = remember { mutableStateOf<ChatMessageItem?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    val context = LocalContext.current
    val voicePlayer = rememberVoicePlayerController(context)
    // Keyed on context and scope, so a new recorder is created only if either changes; the
    // DisposableEffect below then releases the old instance.
    val voiceRecorder = remember(context, scope) {
        VoiceRecorderController(context, scope)
    }
    // Releases the recorder when the screen leaves composition or the recorder is replaced, so
    // recording resources are not left held.
    DisposableEffect(voiceRecorder) {
        VoiceRecorderDisposer(voiceRecorder)
    }
    // The result callback mirrors the direct mic path: it stops all voice playback first so a
    // playing message does not overlap the new recording.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            voicePlayer.stopAll()
            voiceRecorder.startRecording(onShowMessage)
        } else {
            onShowMessage("Разрешите доступ к микрофону для записи голосовых сообщений")
        }
    }

    // Loads the latest page and merges it into messages; scrollToEnd forces a jump to the newest
    // item, and showLoading raises isLoading, whose spinner appears only while the list is empty.
    // isLoading is cleared after either outcome.
    suspend fun fetchMessages(scrollToEnd: Boolean, showLoading: Boolean) = fetchMessages(
        repository, userId, isLoading, listState, errorText, messages, hasMoreOlder, onUnauthorized,
        replace = showLoading, scrollToBottom = scrollToEnd,
    )

    // Keyed on userId, so switching conversations cancels the old loop. Clearing the list first
    // keeps the previous chat's messages out of the merge and makes the first fetch reset
    // hasMoreOlder.
    LaunchedEffect(userId) {
        errorText.value = null
        messages.value = emptyList()
        fetchMessages(scrollToEnd = true, showLoading = true)
        // Polls every 4000 ms until the effect is cancelled; polls never show the spinner or force
        // a scroll.
        while (isActive) {
            delay(4000)
            fetchMessages(scrollToEnd = false, showLoading = false)
        }
    }

    // Sends the current input text. The field is cleared only on success, so text from a failed
    // send stays for retry. A null result falls back to a full refetch.
    suspend fun sendText() {
        isSending.value = true
        repository.sendMessage(userId, inputText.value, null)
            .onSuccess { sent ->
                inputText.value = ""
                if (sent != null) {
                    // distinctBy keeps the first occurrence, so if a poll already added the
                    // message, the existing copy stays in place.
                    messages.value = (messages.value + sent).distinctBy { it.id }
                    listState.animateScrollToItem(maxOf(0, messages.value.lastIndex))
                } else {
                    fetchMessages(scrollToEnd = true, showLoading = false)
                }
            }
            .onFailure {
                onShowMessage(it.message ?: "Не удалось отправить сообщение")
            }
        isSending.value = false
    }

    // GetContent returns null when the user cancels, and a result arriving during another send is
    // dropped.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri != null && !isSending.value) {
            scope.launch {
                sendPickedImage(repository, userId, uri, isSending, listState, messages, isLoading, errorText, hasMoreOlder, onUnauthorized, onShowMessage)
            }
        }
    }

    // Zero window insets on both the Scaffold and the top bar mean no system-bar padding is added
    // here.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ChatTitleContent(userId, onAuthorClick, title)() },
                navigationIcon = { ChatBackButtonContent(onBack)() },
                actions = {
                    TopBarActions(
                        userId, onAuthorClick, scope, menuExpanded, repository, isLoading, listState, errorText,
                        messages, hasMoreOlder, onUnauthorized, onShowMessage, onBack,
                    )
                },
                windowInsets = WindowInsets(0, 0, 0, 0),
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                // Order matters: the spinner and error view apply only while the list is empty, so
                // once messages exist the list is shown regardless of isLoading or errorText.
                when {
                    isLoading.value && messages.value.isEmpty() -> {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    }

                    errorText.value?.isNotBlank() == true && messages.value.isEmpty() -> {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(
                                text = errorText.value.orEmpty(),
                                color = MaterialTheme.colorScheme.error,
                                textAlign = TextAlign.Center,
                            )
                            Button(onClick = {
                                scope.launch {
                                    // Retries without raising isLoading, so the error view stays
                                    // until a fetch succeeds and clears errorText.
                                    fetchMessages(scrollToEnd = true, showLoading = false)
                                }
                            }) {
                                Text("Повторить")
                            }
                        }
                    }

                    messages.value.isEmpty() -> {
                        Text(
                            text = "Начните диалог первым",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }

                    else -> {
                        LazyColumn(
                            state = listState,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Present only while hasMoreOlder is true; composing it, by scrolling
                            // to the top, is what triggers paging.
                            if (hasMoreOlder.value) {
                                item(key = "loading_older") {
                                    // Reaching the top of the list requests the previous page.
                                    LaunchedEffect(messages.value.firstOrNull()?.id) {
                                        loadOlderMessages(scope, messages, isLoadingOlder, repository, userId, hasMoreOlder, onShowMessage)
                                    }
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 8.dp),
                                        horizontalArrangement = Arrangement.Center,
                                    ) {
                                        if (isLoadingOlder.value) {
                                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                                        }
                                    }
                                }
                            }
                            // Items keyed by id keep row state attached to the right message when
                            // older pages are prepended. A long press only stages the message in
                            // deleteCandidate, which opens the confirmation dialog.
                            val rows = messages.value
                            items(
                                count = rows.size,
                                key = ItemKeyFunction(MessageKey, rows),
                                contentType = ItemContentTypeFunction({ it.safeMediaType() }, rows),
                            ) { index ->
                                with(ChatMessageItemContent(rows, deleteCandidate, voicePlayer, fullscreenImageUrl, mediaPlayerUrl)) {
                                    invoke(index)
                                }
                            }
                        }
                    }
                }
            }

            HorizontalDivider(
                thickness = 0.8.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
            )

            // The recorder's state selects the bottom bar: live recording, a preview of the
            // finished clip, or the normal input row.
            when (voiceRecorder.state) {
                VoiceCaptureState.RECORDING -> {
                    VoiceRecordingBar(
                        elapsedSec = voiceRecorder.elapsedSec,
                        levels = voiceRecorder.liveLevels,
                        isSending = isSending.value,
                        onCancel = CancelRecordingAction(voiceRecorder),
                        onStop = StopRecordingPreviewAction(voiceRecorder),
                        onSend = SendRecordedVoiceAction(
                            voiceRecorder, onShowMessage, voicePlayer, scope, repository, userId, isSending, listState,
                            messages, isLoading, errorText, hasMoreOlder, onUnauthorized,
                        ),
                    )
                }

                VoiceCaptureState.PREVIEW -> {
                    val previewFile = voiceRecorder.previewFile
                    // The preview bar is shown only when the recorder holds a file; with no file
                    // the bar area stays empty.
                    if (previewFile != null) {
                        VoicePreviewBar(
                            file = previewFile,
                            levels = voiceRecorder.previewBars,
                            elapsedSec = voiceRecorder.elapsedSec,
                            player = voicePlayer,
                            isSending = isSending.value,
                            onDiscard = StopPlayerAndCancelRecordingAction(voicePlayer, voiceRecorder),
                            onSend = SendRecordedVoiceRetryAction(
                                voiceRecorder, onShowMessage, voicePlayer, scope, repository, userId, isSending, listState,
                                messages, isLoading, errorText, hasMoreOlder, onUnauthorized,
                            ),
                        )
                    }
                }

                VoiceCaptureState.IDLE -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(
                            onClick = {
                                imagePicker.launch("image/*")
                            },
                            enabled = !isSending.value,
                        ) {
                            Icon(Icons.Outlined.Image, contentDescription = "Прикрепить фото")
                        }
                        OutlinedTextField(
                            value = inputText.value,
                            onValueChange = SetInputTextAction(inputText),
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("Сообщение") },
                            maxLines = 4,
                            shape = RoundedCornerShape(22.dp),
                        )
                        // The send button replaces the mic only while the text is not blank, so
                        // whitespace-only input cannot be sent.
                        if (inputText.value.isNotBlank()) {
                            IconButton(
                                onClick = {
                                    scope.launch { sendText() }
                                },
                                enabled = !isSending.value,
                            ) {
                                SendButtonContent(isSending)
                            }
                        } else {
                            // If RECORD_AUDIO is already granted, recording starts at once;
                            // otherwise the launcher asks and its callback starts recording on
                            // grant.
                            IconButton(
                                onClick = {
                                    val granted = ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.RECORD_AUDIO,
                                    ) == PackageManager.PERMISSION_GRANTED
                                    if (granted) {
                                        voicePlayer.stopAll()
                                        voiceRecorder.startRecording(onShowMessage)
                                    } else {
                                        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                    }
                                },
                                enabled = !isSending.value,
                            ) {
                                Icon(Icons.Outlined.Mic, contentDescription = "Голосовое сообщение")
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialogs are composed outside the Scaffold and draw over the whole screen while their
    // state is non-null.
    val imagePreviewUrl = fullscreenImageUrl.value
    if (imagePreviewUrl != null) {
        FullscreenImageDialog(
            imageUrl = imagePreviewUrl,
            onDismiss = { fullscreenImageUrl.value = null },
        )
    }

    val player = mediaPlayerUrl.value
    if (player != null) {
        VideoPlayerDialog(
            videoUrl = player,
            onDismiss = { mediaPlayerUrl.value = null },
        )
    }

    // The message is captured in pendingDelete before deleteCandidate is cleared, so the launched
    // coroutine still knows which id to delete.
    val pendingDelete = deleteCandidate.value
    if (pendingDelete != null) {
        AlertDialog(
            onDismissRequest = { deleteCandidate.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteCandidate.value = null
                        scope.launch {
                            repository.deleteMessage(pendingDelete.id)
                                .onSuccess {
                                    // On success the message is removed from the local list at
                                    // once instead of waiting for the next poll.
                                    messages.value = messages.value.filterNot { it.id == pendingDelete.id }
                                }
                                .onFailure {
                                    onShowMessage(it.message ?: "Не удалось удалить сообщение")
                                }
                        }
                    },
                ) {
                    Text("Удалить")
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteCandidate.value = null }) {
                    Text("Отмена")
                }
            },
            title = { Text("Удалить сообщение?") },
        )
    }
}

// Loads the latest page into messages. replace starts the list over and raises isLoading, whose
// spinner appears only while the list is empty; scrollToBottom forces a jump to the newest item.
// isLoading is cleared after either outcome.
internal suspend fun fetchMessages(
    repository: SellaVikRepository,
    userId: Long,
    isLoading: MutableState<Boolean>,
    listState: LazyListState,
    errorText: MutableState<String?>,
    messages: MutableState<List<ChatMessageItem>>,
    hasMoreOlder: MutableState<Boolean>,
    onUnauthorized: () -> Unit,
    replace: Boolean = false,
    scrollToBottom: Boolean = false,
) {
    if (replace) isLoading.value = true
    val result = repository.getMessages(userId)
    result.onSuccess { loaded ->
        errorText.value = null
        val previous = if (replace) emptyList() else messages.value
        // newIds holds the ids of the fetched page; arrivedNew holds the fetched messages that
        // were not in the list before, and it decides whether a poll may auto-scroll.
        val newIds = loaded.map { it.id }.toHashSet()
        val arrivedNew = loaded.filter { it.id !in previous.map { msg -> msg.id }.toHashSet() }
        // Only follow new messages when the user is already near the bottom.
        val atBottom = previous.isEmpty() ||
            (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >=
            previous.lastIndex - 2
        // Keep older history loaded earlier that the latest page doesn't cover.
        val toApply = if (previous.size > loaded.size && loaded.isNotEmpty()) {
            // Example: previous holds ids 1..69 and a poll returns 30 messages with ids
            // 41..70. Ids 1..40 are kept and the page is appended, giving 1..70. This relies
            // on the page being oldest first.
            previous.filter { it.id < loaded.first().id && it.id !in newIds } + loaded
        } else {
            // When the page is at least as large as the current list, or empty, it replaces
            // the list outright.
            loaded
        }
        // Only a fetch into an empty list sets hasMoreOlder, so polling never resets the flag;
        // a page of 30 or more counts as having history beyond it.
        if (previous.isEmpty()) {
            hasMoreOlder.value = loaded.size >= 30
        }
        messages.value = toApply
        // Scrolls when forced, or when a poll brought new messages while the user was near the
        // bottom; otherwise the reading position is left alone.
        if (toApply.isNotEmpty() && (scrollToBottom || (arrivedNew.isNotEmpty() && atBottom))) {
            listState.scrollToItem(maxOf(0, toApply.lastIndex))
        }
    }
    // An auth failure is handed to onUnauthorized. Other failures surface only when nothing is
    // loaded, so failed polls over a visible list stay silent.
    result.onFailure { error ->
        if (error is UnauthorizedException) {
            onUnauthorized()
        } else if (messages.value.isEmpty()) {
            errorText.value = error.message ?: "Не удалось загрузить сообщения"
        }
    }
    isLoading.value = false
}

// Requests the page older than the current oldest message; it returns without work when the
// list is empty or a request is already running.
internal fun loadOlderMessages(
    scope: CoroutineScope,
    messages: MutableState<List<ChatMessageItem>>,
    isLoadingOlder: MutableState<Boolean>,
    repository: SellaVikRepository,
    userId: Long,
    hasMoreOlder: MutableState<Boolean>,
    onShowMessage: (String) -> Unit,
) {
    val oldestId = messages.value.firstOrNull()?.id ?: return
    if (isLoadingOlder.value) return
    scope.launch {
        isLoadingOlder.value = true
        repository.getMessages(userId, oldestId)
            .onSuccess { older ->
                if (older.isEmpty()) {
                    hasMoreOlder.value = false
                } else {
                    val existingIds = messages.value.map { it.id }.toHashSet()
                    // Drops ids already present and prepends the rest, keeping the list oldest
                    // first.
                    messages.value = older.filter { it.id !in existingIds } + messages.value
                    // A short page means the history is exhausted, which removes the top
                    // sentinel and stops further requests.
                    hasMoreOlder.value = older.size >= 30
                }
            }
            .onFailure {
                onShowMessage(it.message ?: "Ошибка загрузки истории")
            }
        // Runs after either outcome so the spinner in the sentinel always stops.
        isLoadingOlder.value = false
    }
}

// Shared by the recording bar and the preview bar. A null file from stopAndGetFile is reported
// as too short and nothing is uploaded.
internal fun sendRecordedVoice(
    voiceRecorder: VoiceRecorderController,
    onShowMessage: (String) -> Unit,
    voicePlayer: VoicePlayerController,
    scope: CoroutineScope,
    repository: SellaVikRepository,
    userId: Long,
    isSending: MutableState<Boolean>,
    listState: LazyListState,
    messages: MutableState<List<ChatMessageItem>>,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    hasMoreOlder: MutableState<Boolean>,
    onUnauthorized: () -> Unit,
) {
    val audioFile = voiceRecorder.stopAndGetFile()
    if (audioFile == null) {
        onShowMessage("Запись слишком короткая")
        return
    }
    voicePlayer.stopAll()
    scope.launch {
        isSending.value = true
        repository.sendAudioMessage(userId, audioFile)
            .onSuccess { sent ->
                voiceRecorder.clearAfterUpload()
                if (sent != null) {
                    messages.value = (messages.value + sent).distinctBy { it.id }
                    listState.animateScrollToItem(maxOf(0, messages.value.lastIndex))
                } else {
                    fetchMessages(repository, userId, isLoading, listState, errorText, messages, hasMoreOlder, onUnauthorized, scrollToBottom = true)
                }
            }
            .onFailure {
                onShowMessage(it.message ?: "Не удалось отправить голосовое")
            }
        isSending.value = false
    }
}
