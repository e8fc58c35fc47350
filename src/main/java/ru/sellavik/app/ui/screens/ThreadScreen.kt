/*
 * Shows one post together with the posts before and after it in its thread, plus a reply box
 * pinned under the list. ThreadScreen creates four MutableState holders, and the small read and
 * write helpers below are the only way the code touches them. loadThread fills the thread state
 * from the repository and raises the loading flag around the call. It runs whenever threadId
 * changes and again after a reply is accepted. Post actions come back through a callback that
 * rewrites the stored ThreadData. A reply raises the sending flag, clears the text and reloads on
 * success, or shows the error text on failure.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.data.ThreadData
import ru.sellavik.app.ui.components.PostActionHandler

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThreadScreen(
    repository: SellaVikRepository,
    currentUserId: Long,
    threadId: Long,
    onBack: () -> Unit,
    onPostClick: (Long) -> Unit,
    onAuthorClick: (Long) -> Unit,
    onUsernameClick: (String) -> Unit,
    onHashtagClick: (String) -> Unit,
    onViewLikes: (Long) -> Unit,
    onShowMessage: (String) -> Unit
) {
    // Null means nothing has loaded yet or every load so far has failed. The body tells these
    // cases apart with the loading flag.
    val thread = remember { mutableStateOf<ThreadData?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val replyText = remember { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // Keyed only on repository, so the handler, and the onShowMessage it captured, are kept across
    // recompositions until the repository changes.
    val actionHandler = remember(repository) {
        PostActionHandler(
            repository,
            coroutineScope,
            { transform: (List<PostItem>) -> List<PostItem> ->
                val current = readThread(thread)
                if (current != null) {
                    val requestedPost = current.post
                    // The single main post is wrapped in a one-element list so the same list
                    // transform applies to it. If the transform drops it, firstOrNull makes post
                    // null and the screen switches to the not-found text.
                    val updatedPost = requestedPost
                        ?.let { post -> transform(listOf(post)).firstOrNull() }
                    writeThread(
                        thread,
                        current.copy(
                            post = updatedPost,
                            prev = transform(current.prev),
                            next = transform(current.next)
                        )
                    )
                }
                // Always hands back an empty list. The real result lives only in the thread state
                // written above.
                emptyList<PostItem>()
            },
            onShowMessage
        )
    }
    // The load is launched in the effect's own scope, so a change of threadId cancels a load still
    // running for the earlier id, and the earlier thread is not shown while the new one loads.
    LaunchedEffect(threadId) {
        writeThread(thread, null)
        loadThread(
            scope = this,
            repository = repository,
            threadId = threadId,
            isLoading = isLoading,
            thread = thread,
            onShowMessage = onShowMessage
        )
    }

    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = { Text(text = "Тред") },
                navigationIcon = { BackButton(onBack) },
                windowInsets = WindowInsets(0, 0, 0, 0)
            )
        }
    ) { innerPadding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)) {
            // Weight 1 gives the list all the height left over, so the reply row stays at the
            // bottom.
            Box(modifier = Modifier
                .weight(1f)
                .fillMaxWidth()) {
                val data = readThread(thread)
                when {
                    // The spinner shows only while nothing is loaded. During a reload after a
                    // reply, the old list stays visible instead.
                    readLoading(isLoading) && data == null -> {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    }

                    // This branch covers two cases: a failed first load that leaves data null, and
                    // a thread that has no main post.
                    data?.post == null -> {
                        Text(
                            text = "Публикация не найдена",
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    else -> {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            ThreadScreenLazyContent(
                                data, currentUserId, onPostClick, onAuthorClick, onUsernameClick,
                                onHashtagClick, actionHandler, onViewLikes, onBack
                            )(this)
                        }
                    }
                }
            }
            // The comparison with false also shows the reply row while the thread is still null,
            // that is, during the first load or after a failed one. It is hidden only when
            // canReply is explicitly false.
            if (readThread(thread)?.canReply != false) {
                HorizontalDivider(
                    thickness = 0.8.dp,
                    color = MaterialTheme.colorScheme.outlineVariant
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The field grows to at most four lines as the text gets longer.
                    OutlinedTextField(
                        value = readReplyText(replyText),
                        onValueChange = ThreadReplyTextChange(replyText),
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Написать ответ") },
                        maxLines = 4,
                        shape = RoundedCornerShape(22.dp)
                    )
                    // The button is enabled only when the text is not blank and no send is
                    // running, so a second tap during a send does nothing. The reply goes to
                    // threadId as the target post; on success the text is cleared and the thread
                    // reloads, a failed reply keeps the text for another try.
                    IconButton(
                        onClick = ReplySendAction(
                            coroutineScope, repository, threadId, isSending, replyText, isLoading, thread, onShowMessage
                        ),
                        enabled = readReplyText(replyText).isNotBlank() && !readSending(isSending)
                    ) {
                        SendButtonContent(isSending)
                    }
                }
            }
        }
    }
}

/**
 * These helpers give each piece of state one place where it is read or written. Each reads or sets
 * value directly.
 */
private fun readThread(state: MutableState<ThreadData?>): ThreadData? = state.value

private fun writeThread(
    state: MutableState<ThreadData?>,
    value: ThreadData?
) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readReplyText(state: MutableState<String>): String = state.value

private fun readSending(state: MutableState<Boolean>): Boolean = state.value

/**
 * Returns at once and does its work in a new coroutine on scope. For example, if the reload after
 * a reply fails, the previous ThreadData stays shown and only the error message appears.
 */
internal fun loadThread(
    scope: CoroutineScope,
    repository: SellaVikRepository,
    threadId: Long,
    isLoading: MutableState<Boolean>,
    thread: MutableState<ThreadData?>,
    onShowMessage: (String) -> Unit
) {
    scope.launch {
        writeLoading(isLoading, true)
        repository.getThread(threadId)
            .onSuccess { data -> writeThread(thread, data) }
            .onFailure { error -> onShowMessage(error.message ?: "Ошибка загрузки публикации") }
        // The flag is reset after either a success or a failure, so the spinner can never stay on
        // after the call ends.
        writeLoading(isLoading, false)
    }
}
