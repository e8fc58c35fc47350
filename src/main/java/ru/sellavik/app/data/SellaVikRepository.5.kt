/*
 * Wraps each remote call in a Result, so callers never receive a thrown exception. Every method
 * follows the same path: the API call, then checkApiErrors, then a status check, with JSON data
 * converted by the shared Gson. An SSL handshake failure is replaced by a fixed certificate
 * message, and any other Exception is returned unchanged as a failure. Codes that don't count as
 * success fail with the server's message or a default text.
 */
package ru.sellavik.app.data

import com.google.gson.Gson

class SellaVikRepository(
    private val api: SellaVikApi,
    private val gson: Gson
) {

    suspend fun reportPost(postId: Long, reason: String?, comment: String?): Result<Unit> = try {
        val res = api.reportPost(postId = postId, reason = reason, comment = comment)
        checkApiErrors(res)
        // Only code 200 counts as success here, so any other code, including 201, fails with the
        // server message or the fallback text.
        if (res.effectiveCode() == 200) Result.success(Unit)
        else throw Exception(res.message ?: "Не удалось отправить жалобу")
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        // This catch must stay above the generic one, because SSLHandshakeException is itself an
        // Exception and would otherwise reach the caller without the replacement message.
        Result.failure(Exception("Ошибка SSL-сертификата на сервере api-host.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ─── ПРОФИЛЬ ─────────────────────────────────────────────

    suspend fun getProfile(userId: Long? = null, username: String? = null): Result<UserProfile> = try {
        val res = api.getProfile(userId = userId, username = username)
        checkApiErrors(res)
        if (res.effectiveCode() == 200) {
            val data = res.data
            // Data that is null, JSON null or not an object, such as an array, gives null here,
            // which then fails as invalid profile data instead of reaching Gson.
            val profile = if (data != null && !data.isJsonNull && data.isJsonObject)
                gson.fromJson(data, UserProfile::class.java) else null
            if (profile != null) Result.success(profile)
            else throw Exception("Некорректные данные профиля")
        } else {
            throw Exception(res.message ?: "Профиль не найден")
        }
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере api-host.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun getProfilePosts(userId: Long, type: String = "posts", offset: Long? = null): Result<List<PostItem>> = try {
        val res = api.getProfilePosts(userId = userId, type = type, offset = offset)
        checkApiErrors(res)
        when (res.effectiveCode()) {
            200 -> {
                val data = res.data
                val pd = if (data != null && !data.isJsonNull && data.isJsonObject)
                    gson.fromJson(data, ProfilePostsData::class.java) else null
                // Advertising posts are dropped, and a missing data object or posts field gives an
                // empty list.
                Result.success(pd?.posts?.filter { !it.advertising } ?: emptyList())
            }
            204 -> Result.success(emptyList())  // 204 No Content = нет постов, не ошибка
            else -> throw Exception(res.message ?: "Ошибка загрузки постов профиля")
        }
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере api-host.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun toggleFollow(userId: Long): Result<Boolean> = try {
        val res = api.toggleFollow(userId = userId)
        checkApiErrors(res)
        // Unlike the other methods, both 200 and 201 are accepted.
        if (res.effectiveCode() == 200 || res.effectiveCode() == 201) {
            // Non-object data or a missing "follow" field yields false, so the caller cannot tell
            // it apart from an unfollow.
            val follow = res.data?.takeIf { !it.isJsonNull && it.isJsonObject }
                ?.asJsonObject?.get("follow")?.asBoolean ?: false
            Result.success(follow)
        } else {
            throw Exception(res.message ?: "Ошибка подписки")
        }
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере api-host.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
