/*
 * Dialog that publishes a story: pick a photo or a video, add a caption, publish. The publish
 * button stays disabled until something is picked and shows progress while the upload runs.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.sellavik.app.data.SellaVikRepository

/**
 * Every piece of state here is created with remember, so it lasts as long as the dialog stays in
 * composition and is lost when the dialog leaves it. The click actions get the state holders
 * themselves, not their current values.
 */
@Composable
fun CreateSwiftDialog(
    repository: SellaVikRepository,
    onDismiss: () -> Unit,
    onCreated: () -> Unit,
    onShowMessage: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Stays null until a pick returns a Uri; both the preview and the publish button's enabled
    // check read it.
    val selectedUri = remember { mutableStateOf<Uri?>(null) }
    // Both pickers set this together with selectedUri, so it always describes the last successful
    // pick: false shows an image preview, true shows only a line of text.
    val isVideo = remember { mutableStateOf(false) }
    val caption = remember { mutableStateOf("") }
    val isUploading = remember { mutableStateOf(false) }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedUri.value = uri
            isVideo.value = false
        }
    }
    // Uses the same GetContent contract as the image launcher; the only difference in its callback
    // is that it sets the flag to true.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedUri.value = uri
            isVideo.value = true
        }
    }

    // The publish button is enabled only with a selection and while isUploading is false; the same
    // isUploading holder is handed to the publish action.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новая история") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = PickImageAction(imagePicker)) { Text("Фото") }
                    OutlinedButton(onClick = PickVideoAction(videoPicker)) { Text("Видео") }
                }
                // Nothing is drawn between the buttons and the caption until something is picked.
                selectedUri.value?.let { uri ->
                    if (isVideo.value) {
                        Text("Видео выбрано")
                    } else {
                        AsyncImage(
                            model = uri,
                            contentDescription = "Выбранное фото",
                            modifier = Modifier.fillMaxWidth().height(160.dp),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
                // The caption is edited through CaptionChangeHandler, which receives the state
                // holder rather than a setter lambda.
                OutlinedTextField(
                    value = caption.value,
                    onValueChange = CaptionChangeHandler(caption),
                    label = { Text("Подпись") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = CreateSwiftDialogPublishAction(
                    scope, selectedUri, repository, isUploading, isVideo, caption, onCreated, onShowMessage
                ),
                enabled = selectedUri.value != null && !isUploading.value
            ) {
                // Calls invoke on the PublishButtonContent built from the uploading state, so the
                // label is drawn again whenever that state changes.
                with(PublishButtonContent(isUploading)) { invoke() }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}
