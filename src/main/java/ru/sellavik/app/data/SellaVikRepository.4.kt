/*
 * Wraps SellaVikApi calls for liking, reposting and bookmarking a post, and for listing who liked
 * it. Each call returns a Kotlin Result instead of throwing. Every method calls the API, passes
 * the response to checkApiErrors, then checks effectiveCode before reading the JSON data field.
 * SSL handshake failures are replaced by a fixed user-facing message, and every other exception
 * becomes the failure unchanged.
 */
package ru.sellavik.app.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SellaVikRepository(
    private val api: SellaVikApi,
    private val gson: Gson
) {

    /**
     * On success the pair holds the new like state and the raw postLikes value as a string. The
     * flag falls back to false when data is not an object or has no "like" key. The string is null
     * when postLikes is absent or not a primitive, so callers must handle a missing count.
     */
    suspend fun toggleLike(postId: Long): Result<Pair<Boolean, String?>> {
        return try {
            val res = api.likePost(postId)
            checkApiErrors(res)
            if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка лайка")
            
            val dataObj = res.data?.takeIf { it.isJsonObject }?.asJsonObject
            val isLiked = dataObj?.get("like")?.asBoolean ?: false
            val countsJson = res.postLikes?.takeIf { it.isJsonPrimitive }?.asString
            
            Result.success(Pair(isLiked, countsJson))
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере app-server.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchPostLikes(postId: Long): Result<List<PersonItem>> {
        return try {
            val res = api.fetchLikes(postId)
            checkApiErrors(res)
            // A 204 or 404 response means nobody liked the post, so it succeeds with an empty
            // list. Any code other than these and 200 becomes a failure carrying the server
            // message.
            when (res.effectiveCode()) {
                204, 404 -> Result.success(emptyList())
                200 -> {
                    val data = res.data
                    // A 200 response whose data is missing, JSON null or a non-array such as an
                    // object also yields an empty list rather than a parse error.
                    if (data == null || data.isJsonNull || !data.isJsonArray) {
                        Result.success(emptyList())
                    } else {
                        // The TypeToken keeps the generic element type, so Gson builds PersonItem
                        // objects instead of maps. A null result from fromJson falls back to an
                        // empty list.
                        val listType = object : TypeToken<List<PersonItem>>() {}.type
                        val list = gson.fromJson<List<PersonItem>>(data, listType) ?: emptyList()
                        Result.success(list)
                    }
                }
                else -> throw Exception(res.message ?: "Ошибка загрузки лайков")
            }
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере app-server.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Works like toggleLike but reads the "repost" key and the postReposts field.
     */
    suspend fun toggleRepost(postId: Long): Result<Pair<Boolean, String?>> {
        return try {
            val res = api.repost(postId)
            checkApiErrors(res)
            if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка репоста")
            
            val dataObj = res.data?.takeIf { it.isJsonObject }?.asJsonObject
            val isReposted = dataObj?.get("repost")?.asBoolean ?: false
            val countsJson = res.postReposts?.takeIf { it.isJsonPrimitive }?.asString
            
            Result.success(Pair(isReposted, countsJson))
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере app-server.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns only the bookmark flag, defaulting to false, and reads no count.
     */
    suspend fun toggleBookmark(postId: Long): Result<Boolean> {
        return try {
            val res = api.bookmark(postId)
            checkApiErrors(res)
            if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка закладки")
            
            val dataObj = res.data?.takeIf { it.isJsonObject }?.asJsonObject
            val isBookmarked = dataObj?.get("bookmark")?.asBoolean ?: false
            Result.success(isBookmarked)
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере app-server.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
