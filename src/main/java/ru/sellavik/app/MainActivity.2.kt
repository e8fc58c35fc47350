/*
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

import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SavedSession
import ru.sellavik.app.notifications.NotificationHelper
import ru.sellavik.app.notifications.NotificationSync
import ru.sellavik.app.ui.screens.AuthScreen
import ru.sellavik.app.ui.screens.ChatListScreen
import ru.sellavik.app.ui.screens.CommentsScreen
import ru.sellavik.app.ui.screens.ComposeScreen
import ru.sellavik.app.ui.screens.DirectChatScreen
import ru.sellavik.app.ui.screens.ExploreFullScreen
import ru.sellavik.app.ui.screens.FeedScreen
import ru.sellavik.app.ui.screens.MeScreen
import ru.sellavik.app.ui.screens.NotificationsScreen
import ru.sellavik.app.ui.screens.ProfileScreen
import ru.sellavik.app.ui.theme.brandBlue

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
    var session by remember { mutableStateOf(initialSession) }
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
        contract = ActivityResultContracts.RequestPermission()
    ) { }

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
    var feedRefreshKey by remember { mutableIntStateOf(0) }
    // collectAsState without an initial value needs a StateFlow, and each emission recomposes the
    // chat badge.
    val unreadChats by NotificationSync.unreadChats.collectAsState()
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
        NotificationSync.setActiveChatUserId(activeChatUserId)
    }

    // Keyed on pendingRoute, so the same value is handled only once while it stays set. Null or
    // blank values are ignored. launchSingleTop avoids stacking a duplicate if that destination is
    // already on top.
    LaunchedEffect(pendingRoute) {
        if (!pendingRoute.isNullOrBlank()) {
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
                    loadSupportingData = tick % 6 == 0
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
                        // Every tab uses the same options. Popping up to feed with saveState keeps
                        // the back stack at feed plus at most one tab, launchSingleTop stops
                        // repeated taps from stacking copies, and restoreState brings back a tab's
                        // saved state when it is revisited.
                        NavigationBarItem(
                            selected = baseRoute == "feed",
                            onClick = {
                                navController.navigate("feed") {
                                    // For the Home tab, this pops every destination above feed,
                                    // and launchSingleTop then reuses the existing feed entry.
                                    popUpTo("feed") { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(Icons.Filled.Home, contentDescription = "Главная") }
                        )
                        NavigationBarItem(
                            selected = baseRoute == "explore",
                            onClick = {
                                navController.navigate("explore") {
                                    popUpTo("feed") { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(Icons.Filled.Search, contentDescription = "Поиск") }
                        )
                        NavigationBarItem(
                            selected = baseRoute == "notifications",
                            onClick = {
                                navController.navigate("notifications") {
                                    popUpTo("feed") { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(Icons.Filled.Notifications, contentDescription = "Уведомления") }
                        )
                        // The unread counter is cleared when the Chats tab is tapped, before
                        // navigating, rather than when an individual chat is opened.
                        NavigationBarItem(
                            selected = baseRoute == "chats",
                            onClick = {
                                NotificationSync.clearUnreadChats()
                                navController.navigate("chats") {
                                    popUpTo("feed") { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                BadgedBox(
                                    badge = {
                                        if (unreadChats > 0) {
                                            Badge {
                                                // The badge is hidden at 0, shows the exact count up
                                                // to 99 (for example 7 shows "7"), and caps larger
                                                // values, so 150 shows "99+".
                                                Text(if (unreadChats > 99) "99+" else unreadChats.toString())
                                            }
                                        }
                                    }
                                ) {
                                    Icon(Icons.AutoMirrored.Filled.Message, contentDescription = "Чаты")
                                }
                            }
                        )
                        NavigationBarItem(
                            selected = baseRoute == "my_profile",
                            onClick = {
                                navController.navigate("my_profile") {
                                    popUpTo("feed") { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(Icons.Filled.Person, contentDescription = "Профиль") }
                        )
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
                    containerColor = brandBlue,
                    contentColor = Color.White
                ) {
                    Icon(Icons.Filled.Add, contentDescription = "Создать пост")
                }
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
                    refreshKey = feedRefreshKey,
                    onOpenComments = { postId -> navController.navigate("comments/$postId") },
                    onOpenProfile = { userId -> navController.navigate("profile/$userId") },
                    onOpenUsername = { username -> navController.navigate("profile/u/${Uri.encode(username)}") },
                    onOpenHashtag = { tag -> navController.navigate("explore?q=${Uri.encode(tag)}") { launchSingleTop = true } },
                    onShowMessage = { message ->
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    }
                )
            }
            // The bare explore destination is opened from the tab and starts with a null query.
            // Hashtag links use the separate query destination below.
            composable("explore") {
                ExploreFullScreen(
                    repository = repository,
                    initialQuery = null,
                    onOpenProfile = { userId -> navController.navigate("profile/$userId") },
                    onOpenUsername = { username -> navController.navigate("profile/u/${Uri.encode(username)}") },
                    onShowMessage = { message ->
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    }
                )
            }
            // The default of "" means a link without q yields an empty string here instead of
            // null.
            composable(
                route = "explore?q={q}",
                arguments = listOf(navArgument("q") { type = NavType.StringType; defaultValue = "" })
            ) { entry ->
                ExploreFullScreen(
                    repository = repository,
                    initialQuery = entry.arguments?.getString("q"),
                    onOpenProfile = { userId -> navController.navigate("profile/$userId") },
                    onOpenUsername = { username -> navController.navigate("profile/u/${Uri.encode(username)}") },
                    onShowMessage = { message ->
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    }
                )
            }
            composable("notifications") {
                NotificationsScreen(
                    repository = repository,
                    currentUserId = currentSession.userId
                )
            }
            // The second value passed to onOpenChat is ignored, and only the user id goes into the
            // chat route.
            composable("chats") {
                ChatListScreen(
                    repository = repository,
                    currentUserId = currentSession.userId,
                    onOpenChat = { userId, _ -> navController.navigate("chat/$userId") }
                )
            }
            // Logout first calls onClearSession and then nulls the local session. That recomposes
            // into the auth branch and discards this NavHost and its back stack.
            composable("my_profile") {
                MeScreen(
                    repository = repository,
                    currentUserId = currentSession.userId,
                    onOpenProfile = { userId -> navController.navigate("profile/$userId") },
                    onLogout = {
                        onClearSession()
                        session = null
                    }
                )
            }
            // Same screen and logout handling as my_profile, reached from the top-bar menu instead
            // of the bottom bar.
            composable("profile") {
                MeScreen(
                    repository = repository,
                    currentUserId = currentSession.userId,
                    onOpenProfile = { userId -> navController.navigate("profile/$userId") },
                    onLogout = {
                        onClearSession()
                        session = null
                    }
                )
            }
            // The literal "u" segment sends "profile/u/name" here rather than to the numeric
            // route. profileUserId is null, and a missing username becomes an empty string.
            composable(
                route = "profile/u/{username}",
                arguments = listOf(navArgument("username") { type = NavType.StringType })
            ) { entry ->
                ProfileScreen(
                    repository = repository,
                    currentUserId = currentSession.userId,
                    profileUserId = null,
                    profileUsername = entry.arguments?.getString("username").orEmpty(),
                    onOpenChat = { userId, _ -> navController.navigate("chat/$userId") },
                    onOpenProfile = { userId -> navController.navigate("profile/$userId") },
                    onOpenUsername = { username -> navController.navigate("profile/u/${Uri.encode(username)}") },
                    onOpenComments = { postId -> navController.navigate("comments/$postId") },
                    onOpenHashtag = { tag -> navController.navigate("explore?q=${Uri.encode(tag)}") { launchSingleTop = true } },
                    onShowMessage = { message ->
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    }
                )
            }
            // Declared as LongType, so the id segment is parsed as a Long, as in "profile/42".
            composable(
                route = "profile/{userId}",
                arguments = listOf(navArgument("userId") { type = NavType.LongType })
            ) { entry ->
                ProfileScreen(
                    repository = repository,
                    currentUserId = currentSession.userId,
                    profileUserId = entry.arguments?.getLong("userId"),
                    onOpenChat = { userId, _ -> navController.navigate("chat/$userId") },
                    onOpenProfile = { userId -> navController.navigate("profile/$userId") },
                    onOpenUsername = { username -> navController.navigate("profile/u/${Uri.encode(username)}") },
                    onOpenComments = { postId -> navController.navigate("comments/$postId") },
                    onOpenHashtag = { tag -> navController.navigate("explore?q=${Uri.encode(tag)}") { launchSingleTop = true } },
                    onShowMessage = { message ->
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    }
                )
            }
            // onPosted increments feedRefreshKey before popping, so the feed sees the new key when
            // it is shown again. onBack only pops.
            composable("compose") {
                ComposeScreen(
                    repository = repository,
                    onBack = { navController.popBackStack() },
                    onPosted = {
                        feedRefreshKey += 1
                        navController.popBackStack()
                    }
                )
            }
            // A missing postId argument falls back to 0L.
            composable(
                route = "comments/{postId}",
                arguments = listOf(navArgument("postId") { type = NavType.LongType })
            ) { entry ->
                CommentsScreen(
                    repository = repository,
                    currentUserId = currentSession.userId,
                    postId = entry.arguments?.getLong("postId") ?: 0L,
                    onBack = { navController.popBackStack() }
                )
            }
            // While this destination is current, activeChatUserId above is non-null, and a missing
            // userId argument falls back to 0L for the screen.
            composable(
                route = "chat/{userId}",
                arguments = listOf(navArgument("userId") { type = NavType.LongType })
            ) { entry ->
                DirectChatScreen(
                    repository = repository,
                    currentUserId = currentSession.userId,
                    otherUserId = entry.arguments?.getLong("userId") ?: 0L,
                    onBack = { navController.popBackStack() }
                )
            }
        }
    }
}
