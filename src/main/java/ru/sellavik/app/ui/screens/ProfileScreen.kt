/*
 * Shows one user's profile as a scrolling screen with a header, three post tabs, an overflow menu,
 * a report dialog and a cover-crop dialog. The profile is fetched by id or by username through
 * loadProfileData. Once a positive id is known, loadPostsData fetches the list for the selected
 * tab. Both write into remembered state that drives the LazyColumn, and pull-to-refresh runs the
 * two loaders one after the other. Post actions go through PostActionHandler, which rewrites the
 * same posts list. A new cover moves from the picker into pendingCoverUri, then into
 * CoverCropDialog, then into repository.uploadCover (repositionCover for the existing cover).
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.data.UserProfile
import ru.sellavik.app.data.resolveMediaUrl
import ru.sellavik.app.ui.components.CoverCropDialog
import ru.sellavik.app.ui.components.PostActionHandler
import ru.sellavik.app.ui.components.ReportReasonDialog

/**
 * The target user comes from userId or usernameQuery; currentUserId is compared with the resolved
 * id to decide isMe, and isTabMode drops the whole top bar along with its menu.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ProfileScreen(
    repository: SellaVikRepository,
    userId: Long? = null,
    usernameQuery: String? = null,
    currentUserId: Long,
    isTabMode: Boolean = false,
    onBack: () -> Unit,
    onPostClick: (Long) -> Unit,
    onAuthorClick: (Long) -> Unit,
    onUsernameClick: (String) -> Unit,
    onHashtagClick: (String) -> Unit,
    onViewLikes: (Long) -> Unit,
    onOpenFollowers: (Long) -> Unit,
    onOpenFollowing: (Long) -> Unit,
    onOpenBookmarks: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenChat: (Long, String) -> Unit,
    onLoggedOut: () -> Unit,
    onShowMessage: (String) -> Unit,
) {
    val context = LocalContext.current
    // Stays null until a load succeeds, so after a failed first load the header receives a null
    // profile. The states are objects shared with the screen's parts (header, list, top bar
    // actions, cover tasks).
    val profile = remember { mutableStateOf<UserProfile?>(null) }
    val isFollowing = remember { mutableStateOf(false) }
    val posts = remember { mutableStateOf<List<PostItem>>(emptyList()) }
    val tabIndex = remember { mutableIntStateOf(0) } // 0=Posts, 1=Media, 2=Likes
    // Both loading flags start true so spinners show in the frame before the effects first run.
    val isLoadingProfile = remember { mutableStateOf(true) }
    val isLoadingPosts = remember { mutableStateOf(true) }
    val menuExpanded = remember { mutableStateOf(false) }
    val showReportDialog = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val pullState = rememberPullToRefreshState()

    // A non-null value means a freshly picked image is waiting to be cropped, and that dialog
    // takes priority over the reposition dialog below.
    val pendingCoverUri = remember { mutableStateOf<Uri?>(null) }
    val isSavingCover = remember { mutableStateOf(false) }
    val showCoverReposition = remember { mutableStateOf(false) }

    // The GetContent picker returns null when nothing is chosen, which leaves the current dialog
    // state untouched; a real uri switches into new-image mode by clearing the reposition flag.
    val coverPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                pendingCoverUri.value = uri
                showCoverReposition.value = false
            }
        },
    )

    // Prefers the loaded profile's id, so a username-only lookup still gets an id. For example,
    // with usernameQuery set and userId null this is 0 until the profile arrives, then becomes the
    // real id, which restarts the posts effect.
    val effectiveUserId = profile.value?.id ?: userId ?: 0L
    // While the id is still 0, isMe is false, so the menu offers Report until the profile has
    // loaded.
    val isMe = effectiveUserId > 0L && effectiveUserId == currentUserId

    // This string keys the posts effect, so switching tabs refetches. For example, tabIndex 2
    // gives "likes".
    val postType = when (tabIndex.intValue) {
        1 -> "media"
        2 -> "likes"
        else -> "posts"
    }

    // Keyed only on repository so the handler survives recomposition; its update lambda reassigns
    // posts, so likes, reposts and votes show in the list at once.
    val actionHandler = remember(repository) {
        PostActionHandler(
            repository = repository,
            scope = scope,
            onPostsUpdated = { transform -> posts.value = transform(posts.value) },
            onError = onShowMessage,
        )
    }

    // Reruns whenever the lookup target changes. The old profile is kept during the reload, so the
    // full-screen spinner appears only while profile is null.
    LaunchedEffect(userId, usernameQuery) {
        isLoadingProfile.value = true
        loadProfileData(
            repository = repository,
            userId = userId,
            usernameQuery = usernameQuery,
            onProfileLoaded = { profile.value = it },
            onFollowingLoaded = { isFollowing.value = it },
            onError = { onShowMessage(it) },
        )
        isLoadingProfile.value = false
    }

    // Skips until a positive id exists. Posts are cleared before refetching, so a failed load
    // leaves no posts of the previous tab under the new one.
    LaunchedEffect(effectiveUserId, postType) {
        if (effectiveUserId <= 0L) return@LaunchedEffect
        posts.value = emptyList()
        isLoadingPosts.value = true
        loadPostsData(
            repository = repository,
            postType = postType,
            onPostsLoaded = { posts.value = it },
            onError = { onShowMessage(it) },
            userId = effectiveUserId,
        )
        isLoadingPosts.value = false
    }

    // The refresh effect exists only while this branch is composed; endRefresh takes the branch
    // out of composition again. A tab switch restarts it with the new postType, so the old tab's
    // posts never land under the new one.
    if (pullState.isRefreshing) {
        LaunchedEffect(postType) {
            loadProfileData(
                repository = repository,
                userId = userId,
                usernameQuery = usernameQuery,
                onProfileLoaded = { profile.value = it },
                onFollowingLoaded = { isFollowing.value = it },
                onError = { onShowMessage(it) },
            )
            loadPostsData(
                repository = repository,
                postType = postType,
                onPostsLoaded = { posts.value = it },
                onError = { onShowMessage(it) },
                userId = effectiveUserId,
            )
            // Must run after both loads; otherwise the indicator would keep spinning and this
            // effect would stay in composition.
            pullState.endRefresh()
        }
    }

    Scaffold(
        topBar = {
            if (!isTabMode) {
                TopAppBar(
                    title = { ProfileTitle(profile)() },
                    navigationIcon = { BackButton(onBack) },
                    actions = {
                        // The own profile offers bookmarks and settings, another user's an overflow
                        // menu with report and block.
                        TopAppBarActions(
                            isMe, onOpenBookmarks, onOpenSettings, effectiveUserId, menuExpanded,
                            showReportDialog, scope, repository, onShowMessage
                        )(this)
                    },
                    windowInsets = WindowInsets(0),
                )
            }
        },
        contentWindowInsets = WindowInsets(0),
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues).nestedScroll(pullState.nestedScrollConnection)) {
            // The spinner is only for the very first load. After a failure isLoadingProfile turns
            // false and the list renders with a null profile.
            if (isLoadingProfile.value && profile.value == null) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The header, the tabs and the posts of the selected tab.
                    ProfileScreenLazyContent(
                        profile.value, isMe, showCoverReposition, coverPicker, isTabMode, onOpenSettings, scope,
                        repository, onLoggedOut, onOpenChat, isFollowing, onShowMessage, context, onOpenFollowing,
                        onOpenFollowers, tabIndex, isLoadingPosts, posts, currentUserId, onPostClick, onAuthorClick,
                        onUsernameClick, onHashtagClick, actionHandler, onViewLikes
                    )(this)

                    // Bottom spacing so the last card is not flush with the screen edge.
                    item {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }

            // Declared after the list inside the Box so it draws on top of the content.
            PullToRefreshContainer(
                state = pullState,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }

    // Shown only once an id is known. Picking a reason closes the dialog before the report request
    // is launched.
    if (showReportDialog.value && effectiveUserId > 0L) {
        val closeDialog = { showReportDialog.value = false }
        ReportReasonDialog(
            title = "Пожаловаться на профиль",
            onDismiss = closeDialog,
            onPick = { reason ->
                showReportDialog.value = false
                scope.launch {
                    reportProfileFromScreen(repository, effectiveUserId, reason) { onShowMessage(it.orEmpty()) }
                }
            },
        )
    }

    val currentProfile = profile.value
    // Picks one cover dialog: a freshly picked image first, otherwise the reposition dialog when
    // its flag is set and a profile exists, otherwise nothing; the trailing null only completes
    // the expression.
    pendingCoverUri.value?.let { uri ->
        CoverCropDialog(
            imageModel = uri,
            isSaving = isSavingCover.value,
            onPickAnother = CoverPickerOpener(coverPicker),
            onDismiss = { pendingCoverUri.value = null },
            onConfirm = { crop ->
                // The task raises isSavingCover around the upload so the dialog can show progress,
                // and clears pendingCoverUri on success, which closes the dialog.
                scope.launch {
                    CoverUploadTask(repository, uri, crop, isSavingCover, onShowMessage, profile, pendingCoverUri).run()
                }
            },
        )
    } ?: if (showCoverReposition.value && currentProfile != null) {
        // Prefers coverOrig and falls back to cover when it is blank. For example, an empty
        // coverOrig makes the dialog load cover.
        val original = currentProfile.coverOrig.ifBlank { currentProfile.cover }
        CoverCropDialog(
            imageModel = resolveMediaUrl(original),
            isSaving = isSavingCover.value,
            onPickAnother = { showCoverReposition.value = false; coverPicker.launch("image/*") },
            onDismiss = { showCoverReposition.value = false },
            onConfirm = { crop ->
                // Sent with the crop alone and no uri, since the image shown here is the existing
                // cover rather than a local file.
                scope.launch {
                    CoverRepositionTask(repository, crop, isSavingCover, onShowMessage, profile, currentProfile, showCoverReposition).run()
                }
            },
        )
    } else {
        null
    }
}

/**
 * Never throws to the caller. On success it reports the profile and then its effectiveFollowing
 * flag; on failure it reports the exception message, or a fixed fallback text when the message is
 * null. The caller manages the loading flags.
 */
private suspend fun loadProfileData(
    repository: SellaVikRepository,
    userId: Long?,
    usernameQuery: String?,
    onProfileLoaded: (UserProfile) -> Unit,
    onFollowingLoaded: (Boolean) -> Unit,
    onError: (String) -> Unit,
) {
    repository.getProfile(userId, usernameQuery).onSuccess {
        onProfileLoaded(it)
        onFollowingLoaded(it.effectiveFollowing())
    }.onFailure {
        onError(it.message ?: "Ошибка загрузки профиля")
    }
}

/**
 * Returns early for a non-positive id. This guard matters on the refresh path, which unlike the
 * posts effect does not check the id itself.
 */
private suspend fun loadPostsData(
    repository: SellaVikRepository,
    postType: String,
    onPostsLoaded: (List<PostItem>) -> Unit,
    onError: (String) -> Unit,
    userId: Long,
) {
    if (userId <= 0L) return
    repository.getProfilePosts(userId, postType).onSuccess {
        onPostsLoaded(it)
    }.onFailure {
        onError(it.message ?: "Ошибка загрузки постов")
    }
}

/**
 * Shows a bold count beside a muted label in one row. The row becomes clickable only when onClick
 * is given, so counters without a handler get no click behaviour.
 */
@Composable
internal fun StatCounter(
    count: String,
    label: String,
    onClick: (() -> Unit)? = null,
) {
    val modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = count,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
    }
}
