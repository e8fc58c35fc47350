/*
 * The profile's header row: the cover (with change and reposition buttons on the own profile),
 * the avatar, name, @username, bio and website, the counters (followers and following open their
 * lists), then either the own profile's settings and logout buttons or another user's follow and
 * message buttons, and the posts / media / likes tabs. A follow shows at once in the button and in
 * the follower count.
 */
package ru.sellavik.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.UserProfile
import ru.sellavik.app.data.resolveMediaUrl
import ru.sellavik.app.ui.theme.BrandBlue

/**
 * The state holders passed in (isFollowing, tabIndex, showCoverReposition) belong to the caller,
 * so changes made through this header show wherever else the caller reads them.
 */
@Composable
internal fun ProfileScreenHeader(
    profile: UserProfile,
    isOwnProfile: Boolean,
    showCoverReposition: MutableState<Boolean>,
    coverPicker: ManagedActivityResultLauncher<String, Uri?>,
    isTabMode: Boolean,
    onOpenSettings: () -> Unit,
    scope: CoroutineScope,
    repository: SellaVikRepository,
    onLoggedOut: () -> Unit,
    onOpenChat: (Long, String) -> Unit,
    isFollowing: MutableState<Boolean>,
    onShowMessage: (String) -> Unit,
    context: Context,
    onOpenFollowing: (Long) -> Unit,
    onOpenFollowers: (Long) -> Unit,
    tabIndex: MutableIntState,
) {
    Column(Modifier.fillMaxWidth()) {
        // The box's surfaceVariant fill shows when the cover is blank or still loading; the image
        // has the same 130dp height and full width, so it covers the whole box once loaded.
        Box(Modifier.fillMaxWidth().height(130.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
            AsyncImage(
                model = resolveMediaUrl(profile.cover),
                contentDescription = "Обложка",
                modifier = Modifier.fillMaxWidth().height(130.dp),
                contentScale = ContentScale.Crop
            )
            // Only the own profile gets the cover buttons, and the reposition button also needs a
            // non-blank cover, since otherwise there is nothing to reposition.
            if (isOwnProfile) {
                Row(Modifier.align(Alignment.BottomEnd).padding(4.dp)) {
                    TextButton(onClick = PickCoverAction(coverPicker)) { Text("Сменить обложку") }
                    if (profile.cover.isNotBlank()) {
                        TextButton(onClick = ShowCoverRepositionAction(showCoverReposition)) { Text("Изменить область") }
                    }
                }
            }
        }
        Column(Modifier.padding(horizontal = 14.dp)) {
            // offset moves the avatar 28dp up over the cover's lower edge without changing its
            // layout slot. The name row therefore still starts below the full 72dp slot, which
            // leaves a 28dp gap under the drawn avatar. The surface background makes the circle
            // opaque over the cover.
            AsyncImage(
                model = resolveMediaUrl(profile.avatar),
                contentDescription = profile.fullName(),
                modifier = Modifier
                    .offset(y = (-28).dp)
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface),
                contentScale = ContentScale.Crop
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(profile.fullName(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The verified icon shows only when isVerified is true and uses BrandBlue, like
                // the website link.
                if (profile.isVerified) {
                    Icon(Icons.Filled.Verified, "Подтверждён", Modifier.padding(start = 4.dp).size(18.dp), tint = BrandBlue)
                }
            }
            Text("@${profile.userName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (profile.aboutYou.isNotBlank()) {
                Text(profile.aboutYou, Modifier.padding(top = 6.dp))
            }
            if (profile.website.isNotBlank()) {
                Row {
                    // Only the website text itself is clickable; OpenWebsiteAction gets the
                    // context and the profile.
                    Text(profile.website, color = BrandBlue, modifier = Modifier.clickable(onClick = OpenWebsiteAction(this, context, profile)))
                }
            }
            // The follower count follows the button: the server's count counts the viewer as it
            // was when the profile loaded.
            val followDelta = (if (isFollowing.value) 1 else 0) - (if (profile.effectiveFollowing()) 1 else 0)
            // A count that parses as an integer gets the delta. Loaded as "10" while not
            // following, then followed, it shows 10 + 1 = "11"; unfollowing a profile that loaded
            // as followed gives -1. Any text that isn't a plain integer is shown unchanged.
            val followers = profile.followersText().toIntOrNull()?.plus(followDelta)?.toString() ?: profile.followersText()
            Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Posts get no click action; followers and following open their lists for this
                // profile.
                StatCounter(profile.postsText(), "постов")
                StatCounter(followers, "подписчиков", OpenFollowersAction(onOpenFollowers, profile))
                StatCounter(profile.followingText(), "подписок", OpenFollowingAction(onOpenFollowing, profile))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // On the own profile, the settings button appears only in tab mode, while logout
                // always appears.
                if (isOwnProfile) {
                    if (isTabMode) OutlinedButton(onClick = onOpenSettings) { Text("Настройки") }
                    OutlinedButton(onClick = LogoutAction(scope, repository, onLoggedOut)) { Text("Выйти") }
                } else {
                    // One FollowClickAction serves both button styles: outlined while following
                    // and filled while not. FollowButtonLabel reads the same state for its text.
                    val follow = FollowClickAction(scope, repository, profile, isFollowing, onShowMessage)
                    if (isFollowing.value) {
                        OutlinedButton(onClick = follow) { FollowButtonLabel(isFollowing)(this) }
                    } else {
                        Button(onClick = follow) { FollowButtonLabel(isFollowing)(this) }
                    }
                    // OpenChatAction gets this profile, so the chat opens with the user being
                    // viewed.
                    OutlinedButton(onClick = OpenChatAction(onOpenChat, profile)) { Text("Сообщение") }
                }
            }
        }
        // The selected tab comes from tabIndex, and TabRowContent gets the same holder.
        TabRow(selectedTabIndex = tabIndex.intValue, modifier = Modifier.padding(top = 8.dp)) {
            TabRowContent(tabIndex)()
        }
    }
}
