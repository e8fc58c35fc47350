/*
 * Wraps remote API calls for hashtag search, notifications, chats and messages, turning each
 * response into a Result that holds a parsed list. Each method calls the API, runs checkApiErrors,
 * then branches on effectiveCode. A 200 parses the data element as a JSON array with Gson, empty
 * codes give an empty list, and any other code becomes a failure carrying the server message or a
 * fixed fallback. TLS handshake failures map to a fixed certificate message, and other exceptions
 * come back as failures rather than propagating. Chat loading also feeds the parsed list to
 * NotificationSync.
 */
package ru.sellavik.app.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.net.ssl.SSLHandshakeException
import ru.sellavik.app.notifications.NotificationSync

class SellaVikRepository(
    private val api: SellaVikApi,
    private val gson: Gson,
) {
    /**
     * The query is trimmed before sending. Here only 204 counts as an empty result, so a 404 falls
     * through to the failure branch.
     */
    suspend fun searchHashtags(query: String): Result<List<HashtagItem>> = try {
        val res = api.searchHashtags(query.trim())
        // Any exception raised here lands in the catch blocks below, so the code switch runs only
        // after this returns normally.
        checkApiErrors(res)
        when (res.effectiveCode()) {
            204 -> Result.success(emptyList())
            200 -> {
                val data = res.data
                val type = object : TypeToken<List<HashtagItem>>() {}.type
                // A missing, JSON-null or non-array data element yields an empty list instead of a
                // parse error, and the elvis operator covers a null from Gson.
                Result.success(if (data != null && !data.isJsonNull && data.isJsonArray) gson.fromJson<List<HashtagItem>>(data, type) ?: emptyList() else emptyList())
            }
            else -> Result.failure(Exception(res.message ?: "Ошибка поиска хэштегов"))
        }
    } catch (e: SSLHandshakeException) {
        // A failed TLS handshake means the server certificate is broken, so report that instead of the raw error
        Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }

    /**
     * The type and offset are passed through unchanged. Both 204 and 404 mean an empty list.
     */
    suspend fun getNotifications(type: String = "notifs", offset: Long? = null): Result<List<NotificationItem>> = try {
        val res = api.getNotifications(type, offset)
        checkApiErrors(res)
        when (res.effectiveCode()) {
            204, 404 -> Result.success(emptyList())
            200 -> {
                val data = res.data
                val listType = object : TypeToken<List<NotificationItem>>() {}.type
                Result.success(if (data != null && !data.isJsonNull && data.isJsonArray) gson.fromJson<List<NotificationItem>>(data, listType) ?: emptyList() else emptyList())
            }
            else -> Result.failure(Exception(res.message ?: "Ошибка загрузки уведомлений"))
        }
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }

    suspend fun getChats(): Result<List<ChatItem>> = try {
        val res = api.getChats()
        checkApiErrors(res)
        when (res.effectiveCode()) {
            // NotificationSync gets an empty list on empty responses too, not only on 200.
            204, 404 -> {
                NotificationSync.updateUnreadFromChats(emptyList())
                Result.success(emptyList())
            }
            200 -> {
                val data = res.data
                val type = object : TypeToken<List<ChatItem>>() {}.type
                val chats = if (data != null && !data.isJsonNull && data.isJsonArray) gson.fromJson<List<ChatItem>>(data, type) ?: emptyList() else emptyList()
                // The sync runs before the success result is returned and only on these two
                // branches, so error codes and exceptions never reach NotificationSync.
                NotificationSync.updateUnreadFromChats(chats)
                Result.success(chats)
            }
            else -> Result.failure(Exception(res.message ?: "Ошибка загрузки чатов"))
        }
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }

    suspend fun getMessages(userId: Long, offsetUp: Long? = null): Result<List<ChatMessageItem>> = try {
        // A userId of zero or less fails at once without a network call; for example,
        // getMessages(0) returns a failure and api is never called.
        if (userId <= 0) {
            Result.failure(Exception("Некорректный ID собеседника"))
        } else {
            // The page size is fixed at 30, and offsetUp is forwarded as given.
            val res = api.getMessages(userId, offsetUp, limit = 30)
            checkApiErrors(res)
            when (res.effectiveCode()) {
                204, 404 -> Result.success(emptyList())
                200 -> {
                    val data = res.data
                    val type = object : TypeToken<List<ChatMessageItem>>() {}.type
                    Result.success(if (data != null && !data.isJsonNull && data.isJsonArray) gson.fromJson<List<ChatMessageItem>>(data, type) ?: emptyList() else emptyList())
                }
                else -> Result.failure(Exception(res.message ?: "Ошибка загрузки сообщений"))
            }
        }
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }
}
