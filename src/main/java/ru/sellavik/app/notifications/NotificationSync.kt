/*
 * Keeps chat and event notifications in step with the server and publishes the total unread chat
 * count through unreadChats. pollOnce fetches chats and events, posts notifications only for what
 * changed since the last poll, and records what it has seen. It runs from the periodic worker that
 * schedule enqueues. Per-chat signatures, the last-seen event id and the three on/off toggles
 * share one private preferences file, which cancel wipes. activeChatUserId lets the open chat skip
 * its own notifications.
 */
package ru.sellavik.app.notifications

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.sellavik.app.SellaVikApp
import ru.sellavik.app.data.ChatItem
import ru.sellavik.app.data.SellaVikRepository
import java.util.concurrent.TimeUnit

object NotificationSync {
    private const val PREFS_NAME = "sellavik_notif_state"
    private const val KEY_LAST_NOTIF_ID = "last_notif_id"
    private const val KEY_LIVE_SERVICE = "live_service_enabled"
    private const val KEY_MSG_ENABLED = "notify_messages_enabled"
    private const val KEY_EVENTS_ENABLED = "notify_events_enabled"
    private const val WORK_NAME = "sellavik_notif_sync"
    /**
     * Makes pollOnce callers run one at a time; without it two polls could both read the same old
     * signature or last-seen id and post the same notification twice.
     */
    private val pollMutex = Mutex()

    private val _unreadChats = MutableStateFlow(0)
    val unreadChats: StateFlow<Int> = _unreadChats.asStateFlow()

    @Volatile
    var activeChatUserId: Long? = null

    /**
     * For chats with 2 and 3 unread this publishes 5; an empty list publishes 0.
     */
    fun updateUnreadFromChats(chats: List<ChatItem>) {
        _unreadChats.value = chats.sumOf { it.unreadCount() }
    }

    /** Zeroes the unread count that the chats badge reads. */
    fun clearUnreadChats() {
        _unreadChats.value = 0
    }

    /**
     * Two unread with last message "hi" gives "2_hi", and a null last message gives "2_". A change
     * in either the count or the text produces a new signature, so pollOnce notifies again.
     */
    internal fun chatNotificationSignature(chat: ChatItem): String =
        "${chat.unreadCount()}_${chat.lastMessage.orEmpty()}"

    /**
     * All three toggles default to true when never written or after cancel clears the file.
     */
    fun isLiveServiceEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_LIVE_SERVICE, true)

    fun setLiveServiceEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LIVE_SERVICE, enabled)
            .apply()
        // Starts or stops the service right away so it matches the stored setting.
        if (enabled) {
            startLiveService(context)
        } else {
            stopLiveService(context)
        }
    }

    fun isMessageNotificationsEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_MSG_ENABLED, true)

    fun setMessageNotificationsEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_MSG_ENABLED, enabled)
            .apply()
    }

    fun isEventNotificationsEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_EVENTS_ENABLED, true)

    fun setEventNotificationsEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_EVENTS_ENABLED, enabled)
            .apply()
    }

    /**
     * Returns without doing anything unless the setting is on, the application is SellaVikApp and
     * a session exists. Any exception from the start is swallowed, so callers never see it.
     */
    fun startLiveService(context: Context) {
        if (!isLiveServiceEnabled(context)) return
        val app = context.applicationContext as? SellaVikApp ?: return
        if (app.sessionStore.getSession() == null) return
        val intent = Intent(context.applicationContext, SellaVikPushService::class.java)
        runCatching {
            ContextCompat.startForegroundService(context.applicationContext, intent)
        }
    }

    fun stopLiveService(context: Context) {
        runCatching {
            context.applicationContext.stopService(
                Intent(context.applicationContext, SellaVikPushService::class.java),
            )
        }
    }

    /**
     * WorkManager runs the job only with a network connection. KEEP leaves an existing schedule in
     * place, so calling this on every launch does not restart the timer.
     */
    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = PeriodicWorkRequestBuilder<NotificationWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun cancel(context: Context) {
        stopLiveService(context)
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
        // Clearing removes signatures and the last-seen id too. The next event poll is then
        // treated as a first poll, and any chat that is still unread notifies again.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
        _unreadChats.value = 0
    }

    /**
     * Returns the total unread count. If getChats fails, it returns the last published count
     * unchanged. Passing checkEvents false skips the events request entirely.
     */
    suspend fun pollOnce(
        context: Context,
        repository: SellaVikRepository,
        checkEvents: Boolean = true,
    ): Int = pollMutex.withLock {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val messagesEnabled = isMessageNotificationsEnabled(context)
        val eventsEnabled = checkEvents && isEventNotificationsEnabled(context)
        var totalUnread = _unreadChats.value

        repository.getChats().onSuccess { chats ->
            totalUnread = 0
            val prefsEditor = prefs.edit()
            for (chat in chats) {
                val unread = chat.unreadCount()
                totalUnread += unread
                val sigKey = "chat_sig_${chat.userId}"
                if (unread > 0) {
                    val sig = chatNotificationSignature(chat)
                    val prevSig = prefs.getString(sigKey, null)
                    // The signature is still stored below when messages are disabled or the chat
                    // is open, so turning notifications back on does not replay messages already
                    // seen.
                    if (messagesEnabled && sig != prevSig) {
                        val isOpen = activeChatUserId == chat.userId
                        if (!isOpen) {
                            NotificationHelper.showChatNotification(
                                context = context,
                                userId = chat.userId,
                                senderName = chat.displayName(),
                                body = chat.messagePreview(),
                                unreadCount = unread,
                            )
                        }
                    }
                    prefsEditor.putString(sigKey, sig)
                } else {
                    // Forgetting the signature at zero unread means a later single message
                    // notifies even if its text matches the old one.
                    prefsEditor.remove(sigKey)
                }
            }
            // All signature changes are written together once the whole chat list has been
            // processed.
            prefsEditor.apply()
            _unreadChats.value = totalUnread
        }

        if (eventsEnabled) {
            repository.getNotifications("notifs").onSuccess { events ->
                val maxId = events.maxOfOrNull { it.id } ?: return@onSuccess
                val lastSeen = prefs.getLong(KEY_LAST_NOTIF_ID, -1L)
                if (lastSeen < 0L) {
                    // First poll only records the newest id, so older events are not shown.
                    prefs.edit().putLong(KEY_LAST_NOTIF_ID, maxId).apply()
                } else if (maxId > lastSeen) {
                    // With lastSeen 10 and ids 14, 13, 12, 11, only the first three in the order
                    // the repository returned them are shown. Storing 14 afterwards marks all four
                    // as seen.
                    val fresh = events.filter { it.id > lastSeen }.take(3)
                    for (event in fresh) {
                        NotificationHelper.showEventNotification(
                            context = context,
                            id = event.id,
                            actorName = event.name.ifBlank { "@${event.username}" },
                            body = event.subject.toRussianNotificationText(),
                        )
                    }
                    prefs.edit().putLong(KEY_LAST_NOTIF_ID, maxId).apply()
                }
            }
        }
        totalUnread
    }

    /**
     * Turns an event subject into the notification body; any unknown subject gets a generic line.
     */
    private fun String.toRussianNotificationText(): String = when (this) {
        "like" -> "оценил(а) ваш пост"
        "repost" -> "сделал(а) репост вашей публикации"
        "subscribe" -> "подписался(-ась) на вас"
        "subscribe_request" -> "отправил(а) запрос на подписку"
        "subscribe_accept" -> "принял(а) ваш запрос на подписку"
        "reply" -> "ответил(а) на ваш пост"
        "mention" -> "упомянул(а) вас в публикации"
        else -> "Новое событие в SellaVik"
    }
}
