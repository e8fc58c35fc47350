/*
 * Hosts the Compose UI and feeds it a pending route taken from the "open_route" extra of the
 * launching intent or any later one. The route lives in Compose state, so a new value recomposes
 * the root, which calls back to clear it once handled.
 */
package ru.sellavik.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import ru.sellavik.app.notifications.NotificationSync
import ru.sellavik.app.ui.theme.SellaVikTheme

class MainActivity : ComponentActivity() {
    // Route passed via the "open_route" intent extra, cleared once the UI has handled it
    val pendingRouteState = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        pendingRouteState.value = intent?.getStringExtra("open_route")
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
