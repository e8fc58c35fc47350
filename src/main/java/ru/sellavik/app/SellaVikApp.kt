package ru.sellavik.app

import android.app.Application
import android.content.Context
import ru.sellavik.app.data.ApiClient
import ru.sellavik.app.data.SellaVikApi
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SessionStore
import ru.sellavik.app.notifications.NotificationHelper
import ru.sellavik.app.notifications.NotificationSync

class SellaVikApp : Application() {
    lateinit var sessionStore: SessionStore
        private set

    lateinit var repository: SellaVikRepository
        private set

    override fun onCreate() {
        super.onCreate()
        sessionStore = SessionStore(this)
        val api = ApiClient.create(sessionStore)
        repository = SellaVikRepository(this, api, sessionStore)
        NotificationHelper.ensureChannels(this)
        if (sessionStore.session != null) {
            NotificationSync.schedule(this)
        }
    }
}
