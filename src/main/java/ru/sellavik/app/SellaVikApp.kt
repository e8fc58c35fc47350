/*
 * Builds the app-wide session store, API client and repository once at process start, creates
 * notification channels, and schedules notification sync only when a saved session already exists.
 */
package ru.sellavik.app

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import ru.sellavik.app.data.ApiClient
import ru.sellavik.app.data.SellaVikApi
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SessionStore
import ru.sellavik.app.notifications.NotificationHelper
import ru.sellavik.app.notifications.NotificationSync

// WorkManager (NotificationSync.schedule) starts on demand with this configuration.
class SellaVikApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * Set only in onCreate; reading this or repository before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sessionStore: SessionStore
        private set

    lateinit var repository: SellaVikRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // Created first because the API client and the repository both read the session from it.
        sessionStore = SessionStore(this)
        val api = ApiClient.create(sessionStore)
        repository = SellaVikRepository(this, api, sessionStore)
        NotificationHelper.ensureChannels(this)
        if (sessionStore.session != null) {
            NotificationSync.schedule(this)
        }
    }
}
