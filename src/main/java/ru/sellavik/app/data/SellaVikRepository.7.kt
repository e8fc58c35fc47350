/*
 * Wraps profile-action and search calls to the API in Kotlin Result values so callers never see a
 * thrown exception. Every method follows the same path: call the api, pass the response to
 * checkApiErrors, check effectiveCode, then build the success value. An SSL handshake failure
 * becomes a fixed Russian message, and any other exception is passed through as the failure. The
 * class keeps no state besides the injected api and gson.
 */
package ru.sellavik.app.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.net.ssl.SSLHandshakeException

class SellaVikRepository(
    private val api: SellaVikApi,
    private val gson: Gson,
) {

    /**
     * Succeeds only when effectiveCode is exactly 200. Any other code fails with the server
     * message, or with a local fallback when that message is null.
     */
    suspend fun ignoreFollowRequest(reqId: Long): Result<Unit> {
        return try {
            val res = api.ignoreFollow(reqId)
            checkApiErrors(res)
            if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка отклонения заявки")
            Result.success(Unit)
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun blockUser(userId: Long): Result<String> {
        return try {
            val res = api.blockUser(userId)
            checkApiErrors(res)
            if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка блокировки")
            // Unlike the other actions, the server's message is returned to the caller, with a
            // fixed fallback when it is null.
            Result.success(res.message ?: "Готово")
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun reportProfile(userId: Long, reason: String, comment: String): Result<Unit> {
        return try {
            val res = api.reportProfile(userId, reason, comment)
            checkApiErrors(res)
            if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка отправки жалобы")
            Result.success(Unit)
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Поиск постов ──────────────────────────────────────────────────────
    suspend fun searchPosts(query: String, offset: Long? = null): Result<List<PostItem>> {
        return try {
            // Only surrounding whitespace is removed, so a blank query is still sent as an empty
            // string.
            val q = query.trim()
            val res = api.searchPosts(q, offset)
            checkApiErrors(res)
            // A 204 answer counts as "nothing found" and returns an empty list. This return leaves
            // the function directly from inside try.
            if (res.effectiveCode() == 204) return Result.success(emptyList())
            if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка поиска постов")
            val arr = res.data
            // A missing, JSON-null or non-array data field also gives an empty list rather than a
            // failure. For example, data of {} yields success(emptyList()).
            val list = if (arr != null && !arr.isJsonNull && arr.isJsonArray) {
                // The parameterized type keeps the element class at runtime, so Gson builds
                // PostItem objects rather than untyped maps.
                val type = TypeToken.getParameterized(List::class.java, PostItem::class.java).type
                gson.fromJson<List<PostItem>>(arr, type) ?: emptyList()
            } else emptyList()
            Result.success(list)
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Поиск людей ───────────────────────────────────────────────────────
    suspend fun searchPeople(query: String, offset: Long? = null): Result<List<PersonItem>> {
        return try {
            val q = query.trim()
            val res = api.searchPeople(q, offset)
            checkApiErrors(res)
            // This follows the same 204, non-200 and data-shape rules as searchPosts, but decodes
            // PersonItem elements.
            if (res.effectiveCode() == 204) return Result.success(emptyList())
            if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка поиска пользователей")
            val arr = res.data
            val list = if (arr != null && !arr.isJsonNull && arr.isJsonArray) {
                val type = TypeToken.getParameterized(List::class.java, PersonItem::class.java).type
                gson.fromJson<List<PersonItem>>(arr, type) ?: emptyList()
            } else emptyList()
            Result.success(list)
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
