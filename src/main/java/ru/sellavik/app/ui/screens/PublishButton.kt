/*
 * Draws the publish button for a row-based bar and, on click, sends the draft to the repository in
 * a coroutine on the caller's scope. The caller owns every MutableState passed in. This code only
 * reads the draft fields and toggles isSending, which also swaps the label for a spinner. The
 * result leaves through onPublished on success, or through onError with the exception's message,
 * or a fixed fallback text when that message is null.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository

@Composable
internal fun RowScope.PublishButton(
    canPublish: Boolean,
    scope: CoroutineScope,
    repository: SellaVikRepository,
    pollOptions: SnapshotStateList<String>,
    isSending: MutableState<Boolean>,
    postText: MutableState<String>,
    privacy: MutableState<String>,
    imageUris: MutableState<List<Uri>>,
    videoUri: MutableState<Uri?>,
    showPoll: MutableState<Boolean>,
    onPublished: () -> Unit,
    onError: (String) -> Unit
) {
    Button(
        onClick = {
            // A shown poll needs 2 to 4 non-blank options; only those, trimmed, are sent.
            val pollValid = pollOptions
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .takeIf { it.size in 2..4 }
            if (showPoll.value && pollValid == null) {
                onError("Для опроса нужно минимум 2 варианта")
                return@Button
            }
            scope.launch {
                // Set before the suspending call so the button recomposes into a spinner while
                // publishPost runs.
                isSending.value = true
                // Poll options are sent only while the poll is shown, as the validated list.
                // Otherwise an empty list is sent. Thread 0 makes a new post, not a reply.
                repository.publishPost(
                    text = postText.value,
                    threadId = 0,
                    privacy = privacy.value,
                    imageUris = imageUris.value,
                    videoUri = videoUri.value,
                    pollOptions = if (showPoll.value) pollValid.orEmpty() else emptyList()
                ).onSuccess { onPublished() }.onFailure { onError(it.message ?: "Не удалось опубликовать") }
                isSending.value = false
            }
        },
        enabled = canPublish,
        modifier = Modifier.padding(end = 8.dp)
    ) {
        if (isSending.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.onPrimary
            )
        } else {
            Text("Опубликовать")
        }
    }
}
