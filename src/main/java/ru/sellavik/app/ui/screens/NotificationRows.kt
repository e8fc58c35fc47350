/*
 * The notifications screen's rows: a pending follow request (the person, accept and ignore) and
 * one event (who did what, and when). An event with a post opens its thread, one without opens
 * the actor's profile.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.NotificationItem
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.resolveMediaUrl

/**
 * Both buttons get the request id, the scope and the shared followRequests state, so the row keeps
 * no state of its own.
 */
@Composable
internal fun FollowRequestRow(
    person: PersonItem,
    onAuthorClick: (Long) -> Unit,
    scope: CoroutineScope,
    repository: SellaVikRepository,
    onShowMessage: (String) -> Unit,
    followRequests: MutableState<List<PersonItem>>,
) {
    // The request's id travels as offset_id; a row without one falls back to the person's id.
    val reqId = person.offsetId ?: person.id
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the person's part all the width the buttons leave. Its click area
        // covers only the avatar and names, not the buttons.
        Row(Modifier.weight(1f).clickable(onClick = AuthorClick(onAuthorClick, person)), verticalAlignment = Alignment.CenterVertically) {
            Avatar(person.avatar)
            Spacer(Modifier.width(10.dp))
            Column {
                // A blank name falls back to the username: with name "" and username "anna", the
                // row reads "anna" above "@anna".
                Text(person.name.ifBlank { person.username }, fontWeight = FontWeight.Bold)
                Text("@${person.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(onClick = AcceptFollowRequestClick(scope, repository, reqId, onShowMessage, followRequests)) { Text("Принять") }
            OutlinedButton(onClick = IgnoreFollowRequestClick(scope, repository, reqId, followRequests, onShowMessage)) { Text("Отклонить") }
        }
    }
    // The divider follows the Row as a second element, so each request brings its own separator.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

@Composable
internal fun NotificationRow(item: NotificationItem, onPostClick: (Long) -> Unit, onAuthorClick: (Long) -> Unit) {
    // clickable comes before padding, so the touch area includes the padding; NotificationClick
    // gets the item and both callbacks and picks the target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = NotificationClick(item, onPostClick, onAuthorClick)).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(item.avatar)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Here a blank name falls back to "@" plus the username, unlike the follow row: name
            // "" with username "ivan" gives "@ivan" followed by the subject label.
            Text("${item.name.ifBlank { "@" + item.username }} ${subjectLabel(item.subject)}")
            // The time text is shown as the item carries it, with no formatting here.
            Text(item.time, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/**
 * Both rows use this, so avatars have one size and shape.
 */
@Composable
private fun Avatar(url: String) {
    // clip comes before background, so the surfaceVariant fill is round too and shows while the
    // image loads or if it fails. A null description marks the image as decorative; the name text
    // beside it in both rows says who it is.
    AsyncImage(
        model = resolveMediaUrl(url),
        contentDescription = null,
        modifier = Modifier.size(42.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
        contentScale = ContentScale.Crop
    )
}
