/*
 * Hosts the Compose UI and feeds it a pending route taken from the "open_route" extra of the
 * launching intent or any later one. The route lives in Compose state, so a new value recomposes
 * the root, which calls back to clear it once handled.
 *
 * Builds the signed-in app shell, or the authentication screen when there is no session. The
 * session lives in remembered state seeded from initialSession. Logging in fills it, and logging
 * out clears it, so the next recomposition swaps between the auth branch and the navigation
 * scaffold. Once a session exists, effects keyed on the user id schedule notification sync, ask
 * for notification permission, start the live service and run a polling loop. The current chat
 * destination is reported to NotificationSync, and an externally supplied pendingRoute is
 * navigated to once and then reported as consumed. Every screen shares one repository and one
 * snackbar host.
 */
package ru.sellavik.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SavedSession
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.notifications.NotificationHelper
import ru.sellavik.app.notifications.NotificationSync
import ru.sellavik.app.ui.screens.AuthScreen
import ru.sellavik.app.ui.screens.FeedScreen
import ru.sellavik.app.ui.screens.PeopleListScreen
import ru.sellavik.app.ui.screens.ProfileScreen
import ru.sellavik.app.ui.screens.ThreadScreen
import ru.sellavik.app.ui.theme.BrandBlue
import ru.sellavik.app.ui.theme.SellaVikTheme

class MainActivity : ComponentActivity() {
    // Route passed via the "open_route" intent extra, cleared once the UI has handled it
    val pendingRouteState = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Only a fresh start takes the launching intent's route; a re-creation (a rotation) would
        // open it again.
        if (savedInstanceState == null) pendingRouteState.value = intent?.getStringExtra("open_route")
        val app = application as SellaVikApp
        setContent {
            SellaVikTheme {
                // The last callback signs out: it clears the stored session and cancels
                // notification syncing.
                SellaVikRoot(app.repository, app.sessionStore.session, pendingRouteState.value, { pendingRouteState.value = null }, {
                    app.sessionStore.clear()
                    NotificationSync.cancel(this)
                })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val route = intent.getStringExtra("open_route")
        // A null or blank extra leaves any pending route unchanged.
        if (!route.isNullOrBlank()) pendingRouteState.value = route
    }
}

/**
 * Root composable. pendingRoute is a navigation route to open on arrival, onPendingRouteConsumed
 * lets the caller reset it, and onClearSession is invoked on logout before local session state is
 * nulled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SellaVikRoot(
    repository: SellaVikRepository,
    initialSession: SavedSession?,
    pendingRoute: String?,
    onPendingRouteConsumed: () -> Unit,
    onClearSession: () -> Unit
) {
    val context = LocalContext.current
    // remember has no key, so a later change to initialSession is ignored. Only the login callback
    // and the logout callbacks change session after the first composition.
    val sessionState = remember { mutableStateOf(initialSession) }
    var session by sessionState
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // While signed out, the function returns early, so none of the navigation state or effects
    // below are composed. After login they enter composition fresh, with a new nav controller
    // starting at feed.
    if (session == null) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { padding ->
            Box(modifier = Modifier.padding(padding)) {
                // showSnackbar suspends, so error messages are shown from a coroutine in the
                // remembered scope. Sync is scheduled immediately on login as well as again by the
                // user-keyed effect below.
                AuthScreen(
                    repository = repository,
                    onSuccess = { saved ->
                        session = saved
                        NotificationSync.schedule(context)
                    },
                    onError = { message ->
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    }
                )
            }
        }
        return
    }

    // A delegated var cannot be smart-cast, so this copies session into a non-null local. The null
    // case was already handled above, so this return is not reached in practice.
    val currentSession = session ?: return
    // The result callback is empty, so granting or denying the permission does not change what the
    // code does next.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = PermissionResultCallback
    )

    // Keyed on the user id, so it runs once per signed-in user and again if a different user logs
    // in.
    LaunchedEffect(currentSession.userId) {
        NotificationSync.schedule(context)
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU), so older
        // devices skip the request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !NotificationHelper.hasNotificationPermission(context)
        ) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        // launch returns without waiting for the user's answer, so the live service is started
        // whether or not permission ends up granted.
        NotificationSync.startLiveService(context)
    }

    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // destination.route is the route pattern, such as "chat/{userId}", not the concrete path.
    // Before the back stack has an entry it falls back to "feed".
    val currentRoute = backStackEntry?.destination?.route ?: "feed"
    // Passed to FeedScreen as refreshKey and incremented after a successful post, so the feed can
    // notice that it should reload.
    val feedRefreshKey = remember { mutableIntStateOf(0) }
    // collectAsState without an initial value needs a StateFlow, and each emission recomposes the
    // chat badge.
    val unreadChats = NotificationSync.unreadChats.collectAsState()
    // "chat/" with the slash matches only the chat pattern and not "chats". The id comes from the
    // destination's Long argument, for example "chat/42" gives 42.
    val activeChatUserId = if (currentRoute.startsWith("chat/")) {
        backStackEntry?.arguments?.getLong("userId")
    } else {
        null
    }

    // Reruns on every change, including back to null when the user leaves a chat, so
    // NotificationSync always knows which conversation is open.
    LaunchedEffect(activeChatUserId) {
        NotificationSync.activeChatUserId = activeChatUserId
    }

    // Keyed on pendingRoute, so the same value is handled only once while it stays set. Null or
    // blank values are ignored. launchSingleTop avoids stacking a duplicate if that destination is
    // already on top. On a cold start it waits for the NavHost's first entry: before the graph is
    // set, navigate would throw.
    val graphReady = backStackEntry != null
    LaunchedEffect(pendingRoute, graphReady) {
        if (!pendingRoute.isNullOrBlank() && graphReady) {
            navController.navigate(pendingRoute) { launchSingleTop = true }
            onPendingRouteConsumed()
        }
    }

    // Polls every 10 seconds while the live service is off; every sixth tick passes true.
    LaunchedEffect(currentSession.userId) {
        // The first pass has tick 0, so supporting data loads immediately. After that it loads at
        // ticks 6, 12 and so on, which is every 60 seconds.
        var tick = 0
        while (isActive) {
            // Checked on each pass, so turning the live service on or off takes effect within one
            // 10-second interval.
            if (!NotificationSync.isLiveServiceEnabled(context)) {
                NotificationSync.pollOnce(
                    context = context,
                    repository = repository,
                    checkEvents = tick % 6 == 0
                )
            }
            // The counter advances even on skipped passes, so the six-tick cadence follows elapsed
            // intervals rather than the number of polls actually made.
            tick += 1
            // delay is cancellable, so the loop stops when the effect leaves composition on logout
            // or restarts when the user id changes.
            delay(10_000)
        }
    }

    // Only these destinations get the top bar and bottom bar. Detail screens such as chat,
    // comments, compose and "profile" render without them.
    val topLevelRoutes = setOf("feed", "explore", "notifications", "chats", "my_profile")
    // Strips the query part of the pattern, so "explore?q={q}" becomes "explore". Hashtag searches
    // therefore keep the chrome and highlight the Search tab.
    val baseRoute = currentRoute.substringBefore("?")
    val showTopLevelChrome = baseRoute in topLevelRoutes

    Scaffold(
        topBar = {
            if (showTopLevelChrome) {
                TopAppBar(
                    title = {
                        Text(
                            text = when (baseRoute) {
                                "feed" -> "sellavik"
                                "explore" -> "Поиск"
                                "notifications" -> "Ваши уведомления"
                                "chats" -> "Чаты"
                                "my_profile" -> "Профиль"
                                else -> ""
                            },
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                    },
                    actions = {
                        IconButton(onClick = { navController.navigate("profile") }) {
                            // The menu opens the "profile" destination. It renders the same
                            // MeScreen as the Profile tab, but that route is not top-level, so it
                            // shows no bars.
                            Icon(Icons.Filled.Menu, contentDescription = "Меню")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    )
                )
            }
        },
        bottomBar = {
            if (showTopLevelChrome) {
                // The Column stacks a thin divider directly above the navigation bar.
                Column(modifier = Modifier) {
                    HorizontalDivider(
                        thickness = 0.8.dp,
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surface,
                        tonalElevation = 0.dp
                    ) {
                        // Each tab's click, icon and label are the shell's own pieces; the Explore
                        // tab stays selected for "explore?q=…", since the base route is compared.
                        NavigationBarContent(baseRoute, navController, unreadChats)(this)
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (baseRoute == "feed") {
                // Shown only on the feed destination. It opens compose, whose onPosted callback
                // bumps feedRefreshKey.
                FloatingActionButton(
                    onClick = { navController.navigate("compose") },
                    shape = CircleShape,
                    containerColor = BrandBlue,
                    contentColor = Color.White,
                    content = NewPostIcon
                )
            }
        }
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = "feed",
            modifier = Modifier.padding(padding)
        ) {
            // Usernames and tags are passed through Uri.encode before being placed in routes, so
            // spaces or reserved characters survive as one argument. For example, tag "a b"
            // becomes "explore?q=a%20b".
            composable("feed") {
                FeedScreen(
                    repository = repository,
                    currentUserId = currentSession.userId,
                    myAvatar = currentSession.avatar,
                    refreshKey = feedRefreshKey.intValue,
                    onPostClick = OpenThreadAction(navController),
                    onAuthorClick = OpenProfileAction(navController),
                    onUsernameClick = OpenUsernameAction(navController),
                    onHashtagClick = { tag -> navController.openHashtag(tag) },
                    onViewLikes = { postId -> navController.navigate("people/likes/$postId") },
                    onUnauthorized = {
                        onClearSession()
                        session = null
                    },
                    onShowMessage = { message -> scope.showMessage(snackbarHostState, message) }
                )
            }
            // A post opens as a thread under either route; a missing postId falls back to 0L.
            for (route in listOf("thread/{postId}", "comments/{postId}")) {
                composable(route, arguments = listOf(navArgument("postId") { type = NavType.LongType })) { entry ->
                    ThreadScreen(
                        repository = repository,
                        currentUserId = currentSession.userId,
                        threadId = entry.arguments?.getLong("postId") ?: 0L,
                        onBack = PopBackAction(navController),
                        onPostClick = OpenThreadAction(navController),
                        onAuthorClick = OpenProfileAction(navController),
                        onUsernameClick = OpenUsernameAction(navController),
                        onHashtagClick = { tag -> navController.openHashtag(tag) },
                        onViewLikes = { postId -> navController.navigate("people/likes/$postId") },
                        onShowMessage = { message -> scope.showMessage(snackbarHostState, message) }
                    )
                }
            }
            composable(
                "compose",
                content = sellaVikRootComposePostContent(repository, navController, feedRefreshKey, scope, snackbarHostState)
            )
            // The bare explore destination is opened from the tab and starts with no query; hashtag
            // links use the query destination, whose q defaults to "".
            composable("explore") { entry -> ExploreEntry(repository, currentSession, navController, scope, snackbarHostState)(this, entry) }
            composable(
                route = "explore?q={q}",
                arguments = listOf(navArgument("q") { type = NavType.StringType; defaultValue = "" })
            ) { entry -> ExploreEntry(repository, currentSession, navController, scope, snackbarHostState)(this, entry) }
            // Who liked a post (people/likes/<postId>), a user's followers or following.
            composable(
                route = "people/{kind}/{id}",
                arguments = listOf(navArgument("kind") { type = NavType.StringType }, navArgument("id") { type = NavType.LongType })
            ) { entry ->
                PeopleListScreen(
                    repository = repository,
                    kind = entry.arguments?.getString("kind").orEmpty(),
                    id = entry.arguments?.getLong("id") ?: 0L,
                    onBack = PopBackAction(navController),
                    onAuthorClick = OpenProfileAction(navController),
                    onShowMessage = { message -> scope.showMessage(snackbarHostState, message) }
                )
            }
            // The own profile, as the Profile tab and from the top bar's menu; logout clears the
            // stored session and then the shared session state.
            for (route in listOf("my_profile", "profile")) {
                composable(route) { entry ->
                    ProfileRoute(repository, currentSession, onClearSession, navController, sessionState, scope, snackbarHostState)(this, entry)
                }
            }
            // Another user's profile, by id ("profile/42") or by username ("profile/u/name").
            val otherProfile: @Composable (Long?, String?) -> Unit = { profileUserId, profileUsername ->
                ProfileScreen(
                    repository = repository,
                    userId = profileUserId,
                    usernameQuery = profileUsername,
                    currentUserId = currentSession.userId,
                    onBack = PopBackAction(navController),
                    onPostClick = OpenThreadAction(navController),
                    onAuthorClick = OpenProfileAction(navController),
                    onUsernameClick = OpenUsernameAction(navController),
                    onHashtagClick = { tag -> navController.openHashtag(tag) },
                    onViewLikes = { postId -> navController.navigate("people/likes/$postId") },
                    onOpenFollowers = { userId -> navController.navigate("people/followers/$userId") },
                    onOpenFollowing = { userId -> navController.navigate("people/following/$userId") },
                    onOpenBookmarks = { navController.navigate("bookmarks") },
                    onOpenSettings = { navController.navigate("settings") },
                    onOpenChat = ChatRouteNavigation(navController),
                    onLoggedOut = {
                        onClearSession()
                        session = null
                    },
                    onShowMessage = { message -> scope.showMessage(snackbarHostState, message) }
                )
            }
            composable(
                route = "profile/u/{username}",
                arguments = listOf(navArgument("username") { type = NavType.StringType })
            ) { entry -> otherProfile(null, entry.arguments?.getString("username").orEmpty()) }
            composable(
                route = "profile/{userId}",
                arguments = listOf(navArgument("userId") { type = NavType.LongType })
            ) { entry -> otherProfile(entry.arguments?.getLong("userId"), null) }
            composable(
                "bookmarks",
                content = sellaVikRootBookmarksContent(repository, currentSession, navController, scope, snackbarHostState)
            )
            composable("chats") { entry ->
                ChatsRoute(repository, currentSession, onClearSession, navController, sessionState)(this, entry)
            }
            // The chat opens by peer id with the peer's name for its title; a notification's route
            // has no name, and the chat then takes its fixed title.
            composable(
                route = "chat/{userId}?name={name}",
                arguments = listOf(
                    navArgument("userId") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType; nullable = true; defaultValue = null }
                )
            ) { entry ->
                ChatConversationEntry(repository, onClearSession, navController, sessionState, scope, snackbarHostState)(this, entry)
            }
            composable("notifications") { entry ->
                NotificationsEntry(repository, navController, scope, snackbarHostState)(this, entry)
            }
            composable(
                "settings",
                content = sellaVikRootSettingsContent(repository, currentSession, onClearSession, navController, sessionState, scope, snackbarHostState)
            )
        }
    }
}

/** Shows a message in the shell's snackbar without making the caller wait for it. */
internal fun CoroutineScope.showMessage(host: SnackbarHostState, message: String) {
    launch { host.showSnackbar(message) }
}

/** Opens a user's profile by username; the name is encoded as one route segment. */
internal fun NavHostController.openUsername(username: String) {
    navigate("profile/u/${Uri.encode(username)}")
}

/** Opens explore searching a hashtag, with a hashtag link's options. */
internal fun NavHostController.openHashtag(tag: String) {
    navigate("explore?q=${Uri.encode(tag)}", HashtagNavOptions)
}
