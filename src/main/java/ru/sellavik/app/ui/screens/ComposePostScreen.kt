/*
 * Renders a Compose screen for writing a post with text, a reply-privacy choice and one kind of
 * attachment: up to ten images, a single video or a poll. All form state lives in remembered
 * Compose state inside the one composable, and the pickers, poll toggle and publish button read
 * and overwrite it. Images, video and poll are kept mutually exclusive: choosing any one clears
 * the other two. The publish button launches a coroutine that calls repository.publishPost and
 * reports the outcome through onPublished and onShowMessage. The isSending flag is set before that
 * call and cleared after it, and while it is set the publish and attachment buttons are disabled.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.ui.theme.BrandBlue

/**
 * The caller supplies navigation and messaging through the callbacks: onBack for the app bar
 * arrow, onPublished after a successful create, and onShowMessage for both validation and result
 * text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposePostScreen(
    repository: SellaVikRepository,
    onBack: () -> Unit,
    onPublished: () -> Unit,
    onShowMessage: (String) -> Unit,
) {
    val postText = remember { mutableStateOf("") }
    // Image URIs are kept as an immutable list that is replaced on each change, so assigning a new
    // list is what triggers recomposition.
    val imageUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    val showPoll = remember { mutableStateOf(false) }
    // The poll starts with two empty options, the minimum the publish check accepts. It is a
    // snapshot list, so editing one entry recomposes the fields below.
    val pollOptions = remember { mutableStateListOf("", "") }
    // Privacy is held as the API's key (everyone, followers or mentioned), passed unchanged to
    // publishPost and matched by the label and the menu items below.
    val privacy = remember { mutableStateOf("everyone") }
    val privacyMenuExpanded = remember { mutableStateOf(false) }
    val isSending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val multiImagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            videoUri.value = null
            showPoll.value = false
            // New picks are appended after existing ones, deduplicated and then capped. For
            // example, 8 images held plus 5 picked, one of them a duplicate, gives 12 distinct
            // URIs, and take(10) keeps the 8 old ones and the first 2 new ones.
            imageUris.value = (imageUris.value + uris).distinct().take(10)
        }
    }
    val videoPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        uri?.let {
            // A chosen video replaces all images and hides the poll. A cancelled pick returns null
            // and leaves the state untouched.
            imageUris.value = emptyList()
            showPoll.value = false
            videoUri.value = it
        }
    }

    // At least one of non-blank text, images or a video is required. A poll clears all media, so a
    // poll-only post still needs text to be publishable.
    val canPublish = !isSending.value &&
        (postText.value.isNotBlank() || imageUris.value.isNotEmpty() || videoUri.value != null)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новый пост") },
                navigationIcon = { BackButton(onBack) },
                actions = {
                    PublishButton(
                        canPublish, scope, repository, pollOptions, isSending, postText, privacy, imageUris,
                        videoUri, showPoll,
                        onPublished = {
                            // onPublished is called before the success message is shown.
                            onPublished()
                            onShowMessage("Пост опубликован")
                        },
                        onError = onShowMessage
                    )
                },
                windowInsets = WindowInsets(0.dp),
            )
        },
        contentWindowInsets = WindowInsets(0.dp),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The field grows from 5 to 12 visible lines. It sets no character limit.
            OutlinedTextField(
                value = postText.value,
                onValueChange = PostTextChangeHandler(postText),
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Что произошло?") },
                maxLines = 12,
                minLines = 5,
            )
            Spacer(Modifier.height(10.dp))
            Box(contentAlignment = Alignment.TopStart) {
                // Any privacy value other than the two named ones falls through to the "everyone"
                // label, so an unknown key is shown the same as the default.
                val privacyLabel = when (privacy.value) {
                    "followers" -> "Отвечать могут: только подписчики"
                    "mentioned" -> "Отвечать могут: только упомянутые"
                    else -> "Отвечать могут: все"
                }
                TextButton(onClick = PrivacyMenuOpener(privacyMenuExpanded)) {
                    PrivacyLabel(privacyLabel)
                }
                // Each menu item sets the privacy key and closes the menu. Dismissing the menu
                // leaves the current choice unchanged.
                DropdownMenu(
                    expanded = privacyMenuExpanded.value,
                    onDismissRequest = PrivacyMenuDismisser(privacyMenuExpanded),
                ) {
                    PrivacyMenuItems(privacy, privacyMenuExpanded)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The image picker accepts any image MIME type and may return several items at
                // once. Its result callback handles the merge and the cap.
                OutlinedButton(
                    onClick = PickImagesAction(multiImagePicker),
                    enabled = !isSending.value,
                ) { Icon(Icons.Default.PhotoLibrary, "Фото") }
                OutlinedButton(
                    onClick = PickVideoAction(videoPicker),
                    enabled = !isSending.value,
                ) { Icon(Icons.Default.Videocam, "Видео") }
                // Turning the poll off keeps the entered options, so turning it on again restores
                // them. Only turning it on clears media.
                OutlinedButton(
                    onClick = ToggleShowPollAction(showPoll, imageUris, videoUri),
                    enabled = !isSending.value,
                ) { Icon(Icons.Default.Poll, "Опрос") }
            }

            // The image preview section appears only while images are attached, since the pickers
            // and the poll toggle keep at most one kind of attachment.
            if (imageUris.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ImageStripContent(imageUris)(this)
                }
            }
            if (videoUri.value != null) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Videocam, null, tint = BrandBlue)
                    Spacer(Modifier.width(8.dp))
                    Text("Видеофайл прикреплён", modifier = Modifier.weight(1f))
                    // Removing the video only clears videoUri. It does not bring back the images
                    // or poll that the video replaced.
                    IconButton(onClick = ClearVideoAction(videoUri)) { Icon(Icons.Default.Close, "Убрать видео") }
                }
            }
            if (showPoll.value) {
                Spacer(Modifier.height(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Варианты опроса (от 2 до 4, до 25 симв.):", style = MaterialTheme.typography.labelLarge)
                    // Each field writes back to its own index in pollOptions, so edits update the
                    // shared list in place. The number label counts from 1.
                    pollOptions.forEachIndexed { index: Int, option: String ->
                        OutlinedTextField(
                            value = option,
                            onValueChange = PollOptionTextChange(pollOptions, index),
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { PollOptionLabel(index) },
                        )
                    }
                    // The add button is hidden once there are four options, so the list never
                    // grows past four. The publish check then requires at least two of them to be
                    // non-blank after trimming.
                    if (pollOptions.size < 4) {
                        TextButton(onClick = PollOptionAdder(pollOptions)) { Text("+ Добавить вариант") }
                    }
                }
            }
        }
    }
}
