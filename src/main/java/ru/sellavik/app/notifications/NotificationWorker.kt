/*
 * Periodic background job that runs one full notification poll, including events, whenever a
 * session exists.
 */
package ru.sellavik.app.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ru.sellavik.app.SellaVikApp

class NotificationWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Always reports success, with no session or after a failed fetch, so WorkManager never
        // retries and simply waits for the next period.
        val app = applicationContext as? SellaVikApp ?: return Result.success()
        if (app.sessionStore.getSession() == null) return Result.success()
        NotificationSync.pollOnce(
            context = applicationContext,
            repository = app.repository,
            checkEvents = true,
        )
        return Result.success()
    }
}
