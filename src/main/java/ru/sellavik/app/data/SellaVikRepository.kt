/*
 * Wraps the remote account calls for sign-in, registration, password reset and sign-out into
 * Result values, so callers never have to catch exceptions. Login turns the response's data
 * payload into LoginData with the shared Gson, builds a SavedSession from the user record and the
 * auth token, and writes it to sessionStore. Signup registers and then calls login with the same
 * credentials. Every method runs checkApiErrors first, maps an SSL handshake failure to one fixed
 * message, and returns any other exception as a failure.
 */
package ru.sellavik.app.data

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File
import javax.net.ssl.SSLHandshakeException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.sellavik.app.notifications.NotificationSync

class SellaVikRepository(
    private val context: Context,
    private val api: SellaVikApi,
    private val sessionStore: SessionStore
) {
    private val gson: Gson = ApiClient.gson

    suspend fun login(email: String, password: String): Result<SavedSession> {
        return try {
            // The email is trimmed, but the password is sent exactly as typed.
            val res = api.login(email.trim(), password)
            checkApiErrors(res)

            if (res.effectiveCode() != 200) {
                throw Exception(res.message ?: "Неверный email или пароль")
            }

            val json: JsonElement? = res.data
            // The payload must be a JSON object; a missing value, JSON null, an array or a
            // primitive all fail with the malformed-response message.
            val data = (if (json != null && !json.isJsonNull && json.isJsonObject) {
                gson.fromJson(json, LoginData::class.java)
            } else {
                null
            }) ?: throw Exception("Некорректный ответ сервера при входе")

            val user = data.user ?: throw Exception("Пользователь не найден")
            // A blank token counts as missing, so no session is ever stored with an empty token.
            val authToken = res.auth?.authToken?.takeIf { it.isNotBlank() }
                ?: throw Exception("Токен сессии не получен")

            // The display name falls back to the username when both name parts are empty: "" + " "
            // + "" trims to blank, while "Ann" and "" give "Ann".
            val session = SavedSession(
                authToken = authToken,
                userId = user.userId,
                username = user.userName,
                fullName = (user.firstName + " " + user.lastName).trim().ifBlank { user.userName },
                avatar = resolveMediaUrl(user.profilePicture),
                email = user.email
            )
            // The session is saved only after every check has passed.
            sessionStore.saveSession(session)
            Result.success(session)
        } catch (e: SSLHandshakeException) {
            Result.failure(
                Exception(
                    "Ошибка SSL-сертификата на сервере api.microblog.example. Проверьте срок действия SSL в панели Beget."
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun signup(
        firstName: String,
        lastName: String,
        username: String,
        email: String,
        password: String
    ): Result<SavedSession> {
        return try {
            val res = api.signup(
                firstName = firstName.trim(),
                lastName = lastName.trim(),
                username = username.trim(),
                email = email.trim(),
                password = password
            )
            checkApiErrors(res)
            if (res.effectiveCode() != 200) {
                throw Exception(res.message ?: "Не удалось зарегистрироваться")
            }
            // The untrimmed email is passed because login trims it. If registration succeeds but
            // this login fails, signup still returns a failure.
            login(email, password)
        } catch (e: SSLHandshakeException) {
            Result.failure(
                Exception(
                    "Ошибка SSL-сертификата на сервере api.microblog.example. Проверьте срок действия SSL в панели Beget."
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun resetPassword(email: String): Result<String> {
        return try {
            val res = api.resetPassword(email.trim())
            checkApiErrors(res)
            val msg = res.message ?: "Проверьте почту"
            // Only code 500 counts as a failure; any other code, including one that is not 200,
            // returns success with the message.
            if (res.effectiveCode() == 500) {
                throw Exception(msg)
            }
            Result.success(msg)
        } catch (e: SSLHandshakeException) {
            Result.failure(
                Exception(
                    "Ошибка SSL-сертификата на сервере api.microblog.example. Проверьте срок действия SSL в панели Beget."
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun logout(): Result<Unit> {
        return try {
            // A failed server-side logout is ignored; the local session is cleared anyway.
            runCatching {
                // runCatching captures any error from this call, including an SSL failure, so the
                // outer handlers only see errors thrown by clear.
                api.logout()
            }
            sessionStore.clear()
            Result.success(Unit)
        } catch (e: SSLHandshakeException) {
            Result.failure(
                Exception(
                    "Ошибка SSL-сертификата на сервере api.microblog.example. Проверьте срок действия SSL в панели Beget."
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /*
     * Wraps each SellaVikApi call in a Result. Every method first calls the API and passes the
     * response to checkApiErrors. It then branches on effectiveCode() and decodes the JsonElement data
     * with the shared Gson into model types. Exceptions are returned as Result.failure instead of
     * being thrown; this includes the exceptions thrown for unexpected status codes.
     */

    /**
     * The page size is fixed at 15. Decoding needs data to be a JSON object holding FeedsData; any
     * other shape gives an empty list, not a failure. Advertising posts are dropped after
     * decoding, so a page can hold fewer than 15 items even when more pages remain.
     */
    suspend fun getFeeds(offset: Long?): Result<List<PostItem>> = try {
        val res = api.getFeeds(offset = offset, pageSize = 15)
        checkApiErrors(res)
        when (res.effectiveCode()) {
            200 -> {
                val data = res.data
                val feedsData = if (data != null && !data.isJsonNull && data.isJsonObject) {
                    gson.fromJson(data, FeedsData::class.java)
                } else null
                // Рекламные посты скрываем из обычной ленты.
                Result.success(feedsData?.feeds?.filter { !it.advertising } ?: emptyList())
            }
            // A 204 response counts as no data and becomes an empty success.
            204 -> Result.success(emptyList())
            else -> throw Exception(res.message ?: "Ошибка загрузки ленты")
        }
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        // The SSLHandshakeException catch sits before the general Exception catch because the
        // first matching catch wins. If the order were swapped, handshake errors would be returned
        // as the raw exception instead of this fixed message.
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }

    suspend fun getBookmarks(offset: Long? = null): Result<List<PostItem>> = try {
        val res = api.getBookmarks(offset = offset, pageSize = 15)
        checkApiErrors(res)
        when (res.effectiveCode()) {
            200 -> {
                val data = res.data
                // Bookmarks arrive as a bare JSON array, not wrapped in an object. Any other shape
                // gives an empty list.
                val bookmarks: List<PostItem> = if (data != null && !data.isJsonNull && data.isJsonArray) {
                    val type = TypeToken.getParameterized(List::class.java, PostItem::class.java).type
                    // The elvis guards against fromJson returning null, so the result is never a
                    // null list.
                    gson.fromJson<List<PostItem>>(data, type) ?: emptyList()
                } else emptyList()
                // Рекламные записи не показываем и в списке закладок.
                Result.success(bookmarks.filter { !it.advertising })
            }
            204 -> Result.success(emptyList())
            else -> throw Exception(res.message ?: "Ошибка загрузки закладок")
        }
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }

    suspend fun getThread(threadId: Long): Result<ThreadData> = try {
        val res = api.getThreadData(threadId)
        checkApiErrors(res)
        when (res.effectiveCode()) {
            200 -> {
                val data = res.data
                // A thread has no 204 branch. Missing or non-object data reaches the throw below
                // and is caught as a failure.
                val threadData = if (data != null && !data.isJsonNull && data.isJsonObject) {
                    gson.fromJson(data, ThreadData::class.java)
                } else null
                Result.success(threadData ?: throw Exception("Пустой ответ треда"))
            }
            else -> throw Exception(res.message ?: "Публикация не найдена")
        }
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }

    suspend fun getThreadReplies(threadId: Long, offset: Long): Result<List<PostItem>> = try {
        val res = api.getThreadReplies(threadId, offset)
        checkApiErrors(res)
        when (res.effectiveCode()) {
            200 -> {
                val data = res.data
                // Replies are decoded the same way as bookmarks, but advertising items are not
                // filtered out here.
                val replies: List<PostItem> = if (data != null && !data.isJsonNull && data.isJsonArray) {
                    val type = TypeToken.getParameterized(List::class.java, PostItem::class.java).type
                    gson.fromJson<List<PostItem>>(data, type) ?: emptyList()
                } else emptyList()
                Result.success(replies)
            }
            // 204 и 404 — штатные, возвращаем пустой список без исключения.
            204, 404 -> Result.success(emptyList())
            else -> throw Exception(res.message ?: "Ошибка загрузки ответов")
        }
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }

    /*
     * Wraps SellaVikApi calls for publishing posts, deleting posts and voting in polls, and returns
     * every outcome as a Result instead of throwing. Each method calls the API and passes the response
     * to checkApiErrors. It then treats any effectiveCode other than 200 as a failure, using the
     * server message or a fallback text. Publishing runs in sequence: each media file is uploaded as
     * its own request, and the post is published only after all uploads succeed. An SSL handshake
     * failure is replaced by a fixed certificate-error message, and any other exception is returned
     * unchanged.
     */

    suspend fun publishPost(
        text: String,
        threadId: Long,
        privacy: String = "everyone",
        imageUris: List<Uri> = emptyList(),
        videoUri: Uri? = null,
        pollOptions: List<String> = emptyList()
    ): Result<PostItem?> {
        return try {
            // Если есть видео, изображения не загружаются
            if (videoUri != null) {
                val part = buildMediaPart("file", videoUri, isVideo = true)
                val typeBody = "video".toRequestBody("text/plain".toMediaType())
                val res = api.uploadPostMedia(typeBody, part)
                checkApiErrors(res)
                if (res.effectiveCode() != 200) {
                    throw Exception(res.message ?: "Ошибка загрузки видео")
                }
            } else {
                // Only the first 10 images are uploaded, in list order. The first failed upload
                // throws, which stops the loop, so the post itself is never published.
                imageUris.take(10).forEach { uri ->
                    val part = buildMediaPart("file", uri, isVideo = false)
                    val typeBody = "image".toRequestBody("text/plain".toMediaType())
                    val res = api.uploadPostMedia(typeBody, part)
                    checkApiErrors(res)
                    if (res.effectiveCode() != 200) {
                        throw Exception(res.message ?: "Ошибка загрузки изображения")
                    }
                }
            }

            // A poll is sent only if at least two options are non-blank after trimming, and each
            // option is cut to 25 characters. For example, [" a ", "", "b"] becomes
            // [{"value":"a"},{"value":"b"}], while a single usable option yields null and no poll.
            val pollJson = pollOptions
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .takeIf { it.size >= 2 }
                ?.let { opts -> gson.toJson(opts.map { mapOf("value" to it.take(25)) }) }

            val publishRes = api.publishPost(
                text.trim(),
                threadId,
                privacy,
                pollJson
            )
            checkApiErrors(publishRes)
            if (publishRes.effectiveCode() != 200) {
                throw Exception(publishRes.message ?: "Не удалось опубликовать пост")
            }
            val data = publishRes.data
            // A successful publish whose data is missing, JSON null or not an object still returns
            // Result.success(null), so callers must handle a null post.
            val post = if (data != null && !data.isJsonNull && data.isJsonObject) {
                gson.fromJson(data, PostItem::class.java)
            } else {
                null
            }
            Result.success(post)
        } catch (e: SSLHandshakeException) {
            Result.failure(
                Exception("Ошибка SSL-сертификата на сервере app.example. Проверьте срок действия SSL в панели Beget.")
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Удалить пост. */
    suspend fun deletePost(postId: Long): Result<Unit> {
        return try {
            val res = api.deletePost(postId)
            checkApiErrors(res)
            if (res.effectiveCode() != 200) {
                throw Exception(res.message ?: "Не удалось удалить пост")
            }
            Result.success(Unit)
        } catch (e: SSLHandshakeException) {
            Result.failure(
                Exception("Ошибка SSL-сертификата на сервере app.example. Проверьте срок действия SSL в панели Beget.")
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Проголосовать в опросе. */
    suspend fun votePoll(postId: Long, optionIndex: Int): Result<PollData?> {
        return try {
            val res = api.votePoll(postId, optionIndex)
            checkApiErrors(res)
            if (res.effectiveCode() != 200) {
                throw Exception(res.message ?: "Не удалось проголосовать")
            }
            // poll_data is parsed only when data is an object and poll_data is itself an object;
            // otherwise the vote still succeeds with a null result.
            val obj = res.data?.takeIf { it.isJsonObject }?.asJsonObject
            val pd = obj?.get("poll_data").let { el ->
                if (el != null && el.isJsonObject) {
                    gson.fromJson(el, PollData::class.java)
                } else null
            }
            Result.success(pd)
        } catch (e: SSLHandshakeException) {
            Result.failure(
                Exception("Ошибка SSL-сертификата на сервере app.example. Проверьте срок действия SSL в панели Beget.")
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /*
     * Wraps SellaVikApi calls for liking, reposting and bookmarking a post, and for listing who liked
     * it. Each call returns a Kotlin Result instead of throwing. Every method calls the API, passes
     * the response to checkApiErrors, then checks effectiveCode before reading the JSON data field.
     * SSL handshake failures are replaced by a fixed user-facing message, and every other exception
     * becomes the failure unchanged.
     */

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

    /*
     * Wraps each remote call in a Result, so callers never receive a thrown exception. Every method
     * follows the same path: the API call, then checkApiErrors, then a status check, with JSON data
     * converted by the shared Gson. An SSL handshake failure is replaced by a fixed certificate
     * message, and any other Exception is returned unchanged as a failure. Codes that don't count as
     * success fail with the server's message or a default text.
     */

    suspend fun reportPost(postId: Long, reason: String?, comment: String?): Result<Unit> = try {
        val res = api.reportPost(postId = postId, reason = reason.orEmpty(), comment = comment.orEmpty())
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

    /*
     * Wraps the SellaVikApi calls for followers, followings, incoming follow requests and accepting a
     * request, and turns each response into a Kotlin Result so callers never receive an exception.
     * Each method calls the API, passes the response to checkApiErrors, then branches on
     * effectiveCode(). The three list loaders share the same parsing of a JSON array into PersonItem
     * objects through the injected Gson. An SSL handshake failure is replaced with a fixed message,
     * and any other exception is returned unchanged. The class keeps no state of its own, so its
     * methods can be called in any order.
     */

    // ─── Подписчики ───────────────────────────────────────────────────────────
    suspend fun fetchFollowers(userId: Long): Result<List<PersonItem>> {
        return try {
            val res = api.fetchFollowers(userId)
            checkApiErrors(res)
            // A 204 gives an empty list without reading data, and a 200 parses data. Any other
            // code throws, and the catch below turns that into a failure carrying the server
            // message or the default text.
            val list = when (res.effectiveCode()) {
                204  -> emptyList()
                200  -> {
                    val el = res.data
                    // Data that is missing, JSON null or not an array (an object, for example)
                    // gives an empty list instead of a parse error.
                    if (el == null || el.isJsonNull || !el.isJsonArray) {
                        emptyList()
                    } else {
                        // The type is built at runtime because List<PersonItem> loses its element
                        // type to erasure. Without it, Gson would not know to build PersonItem
                        // elements.
                        val type = TypeToken.getParameterized(List::class.java, PersonItem::class.java).type
                        // fromJson can return null here, and the elvis keeps the result non-null.
                        gson.fromJson<List<PersonItem>>(el, type) ?: emptyList()
                    }
                }
                else -> throw Exception(res.message ?: "Ошибка загрузки подписчиков")
            }
            Result.success(list)
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── Подписки ─────────────────────────────────────────────────────────────
    suspend fun fetchFollowing(userId: Long): Result<List<PersonItem>> {
        return try {
            val res = api.fetchFollowing(userId)
            checkApiErrors(res)
            // This uses the same branching as fetchFollowers, with its own default error text.
            val list = when (res.effectiveCode()) {
                204  -> emptyList()
                200  -> {
                    val el = res.data
                    if (el == null || el.isJsonNull || !el.isJsonArray) {
                        emptyList()
                    } else {
                        val type = TypeToken.getParameterized(List::class.java, PersonItem::class.java).type
                        gson.fromJson<List<PersonItem>>(el, type) ?: emptyList()
                    }
                }
                else -> throw Exception(res.message ?: "Ошибка загрузки подписок")
            }
            Result.success(list)
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── Заявки на подписку ───────────────────────────────────────────────────
    suspend fun fetchFollowRequests(): Result<List<PersonItem>> {
        return try {
            val res = api.fetchFollowRequests()
            checkApiErrors(res)
            // This uses the same parsing as the other list loaders. It takes no user id, since the
            // call carries none.
            val list = when (res.effectiveCode()) {
                204  -> emptyList()
                200  -> {
                    val el = res.data
                    if (el == null || el.isJsonNull || !el.isJsonArray) {
                        emptyList()
                    } else {
                        val type = TypeToken.getParameterized(List::class.java, PersonItem::class.java).type
                        gson.fromJson<List<PersonItem>>(el, type) ?: emptyList()
                    }
                }
                else -> throw Exception(res.message ?: "Ошибка загрузки заявок")
            }
            Result.success(list)
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun acceptFollowRequest(reqId: Long): Result<Unit> {
        return try {
            val res = api.acceptFollow(reqId)
            checkApiErrors(res)
            // Only code 200 counts as accepted, so a 204 or any other code becomes a failure.
            if (res.effectiveCode() == 200) Result.success(Unit)
            else Result.failure(Exception(res.message ?: "Ошибка принятия заявки"))
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /*
     * Wraps profile-action and search calls to the API in Kotlin Result values so callers never see a
     * thrown exception. Every method follows the same path: call the api, pass the response to
     * checkApiErrors, check effectiveCode, then build the success value. An SSL handshake failure
     * becomes a fixed Russian message, and any other exception is passed through as the failure. The
     * class keeps no state besides the injected api and gson.
     */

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

    /*
     * Wraps remote API calls for hashtag search, notifications, chats and messages, turning each
     * response into a Result that holds a parsed list. Each method calls the API, runs checkApiErrors,
     * then branches on effectiveCode. A 200 parses the data element as a JSON array with Gson, empty
     * codes give an empty list, and any other code becomes a failure carrying the server message or a
     * fixed fallback. TLS handshake failures map to a fixed certificate message, and other exceptions
     * come back as failures rather than propagating. Chat loading also feeds the parsed list to
     * NotificationSync.
     */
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
            val res = api.getMessages(userId, offsetUp, pageSize = 30)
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

    /*
     * Wraps the chat API calls for sending text, image and voice messages, deleting one message and
     * clearing a chat, and turns each response into a Kotlin Result so that exceptions do not escape.
     * Every method takes the same path: it calls the api, runs checkApiErrors on the response, then
     * treats an effectiveCode of 200 as success. Any other code becomes a failure that carries the
     * server message, or a fixed fallback when that message is null. TLS handshake failures turn into
     * one fixed message, and any other exception is returned as the failure itself.
     */
    /**
     * Media type for the plain form fields sent beside a multipart file: the user id and the
     * message kind.
     */
    private val plainTextType = "text/plain".toMediaType()

    suspend fun sendMessage(
        userId: Long,
        text: String?,
        imageUri: Uri?
    ): Result<ChatMessageItem?> {
        return try {
            // An image takes precedence, so when imageUri is set the text is ignored and only a
            // media message is sent.
            val res = if (imageUri != null) {
                val part = buildMediaPart("image", imageUri, false)
                api.sendMediaMessage(
                    userId.toString().toRequestBody(plainTextType),
                    "media".toRequestBody(plainTextType),
                    part
                )
            } else {
                // Null text becomes an empty string and is then trimmed, so "  hi " is sent as
                // "hi".
                api.sendTextMessage(userId, "text", (text ?: "").trim())
            }
            checkApiErrors(res)
            if (res.effectiveCode() == 200) {
                val data = res.data
                // Only a JSON object is parsed into a message; anything else yields null
                Result.success(
                    if (data != null && !data.isJsonNull && data.isJsonObject)
                        gson.fromJson(data, ChatMessageItem::class.java)
                    else null
                )
            } else {
                Result.failure(Exception(res.message ?: "Не удалось отправить сообщение"))
            }
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception(SSL_ERROR_MESSAGE))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun sendAudioMessage(userId: Long, audioFile: File): Result<ChatMessageItem?> {
        return try {
            // A missing or zero-length file throws here, before any request is made, and comes
            // back as a failure through the general catch.
            if (!audioFile.exists() || audioFile.length() == 0L) {
                throw Exception("Файл аудиозаписи пуст")
            }
            // Only the extension decides the type, ignoring case: "note.MP3" is sent as
            // audio/mpeg, while "note.m4a" or a file with no extension is sent as audio/mp4.
            val audioMediaType = when (audioFile.extension.lowercase()) {
                "mp3" -> "audio/mpeg"
                else -> "audio/mp4"
            }
            // The whole file is read into memory to build the request body.
            val body = audioFile.readBytes().toRequestBody(audioMediaType.toMediaType())
            val part = MultipartBody.Part.createFormData(
                "audio_file",
                audioFile.name,
                body
            )
            val res = api.sendAudioMessage(
                userId.toString().toRequestBody(plainTextType),
                "audio".toRequestBody(plainTextType),
                part
            )

            checkApiErrors(res)
            if (res.effectiveCode() == 200) {
                val data = res.data
                Result.success(
                    if (data != null && !data.isJsonNull && data.isJsonObject)
                        gson.fromJson(data, ChatMessageItem::class.java)
                    else null
                )
            } else {
                Result.failure(Exception(res.message ?: "Не удалось отправить голосовое"))
            }
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception(SSL_ERROR_MESSAGE))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteMessage(messageId: Long): Result<Unit> {
        return try {
            val res = api.deleteMessage(messageId)
            checkApiErrors(res)
            if (res.effectiveCode() == 200) {
                // Success carries no data, so the caller only learns that the server answered with
                // code 200.
                Result.success(Unit)
            } else {
                Result.failure(Exception(res.message ?: "Не удалось удалить сообщение"))
            }
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception(SSL_ERROR_MESSAGE))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun clearChat(userId: Long): Result<Unit> {
        return try {
            val res = api.clearChat(userId, "1")
            checkApiErrors(res)
            if (res.effectiveCode() == 200) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(res.message ?: "Не удалось очистить чат"))
            }
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception(SSL_ERROR_MESSAGE))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * All four methods share this message in their handshake catch clauses.
     */
    private companion object {
        const val SSL_ERROR_MESSAGE =
            "Ошибка SSL-сертификата на сервере server.example. Проверьте срок действия SSL в панели Beget."
    }

    /*
     * Wraps the remote API for stories and profile edits, returning every outcome as a Result instead
     * of letting exceptions escape. Each method calls the API, passes the response through
     * checkApiErrors, then judges success by effectiveCode; any other code becomes an exception
     * carrying the server message or a Russian fallback. A TLS handshake failure is replaced with a
     * fixed explanatory message, while other exceptions are returned unchanged. updateProfile also
     * rewrites the cached session once the server accepts the change.
     */

    // ── STORIES ──

    suspend fun getSwifts(): Result<List<SwiftUser>> = try {
        val res  = api.getSwifts()
        checkApiErrors(res)
        val code = res.effectiveCode()
        val list = when {
            // Both 204 and 404 mean there are no stories, so the caller gets an empty list rather
            // than an error.
            code == 204 || code == 404 -> emptyList()
            code == 200                -> {
                val d = res.data
                // A missing, JSON null or non-array payload also yields an empty list instead of a
                // parse failure.
                if (d == null || d.isJsonNull || !d.isJsonArray) emptyList()
                else {
                    // The parameterized type keeps SwiftUser as the element type, which a plain
                    // List class token would lose to erasure.
                    val type = TypeToken.getParameterized(
                        List::class.java, SwiftUser::class.java
                    ).type
                    gson.fromJson<List<SwiftUser>>(d, type) ?: emptyList()
                }
            }
            else -> throw Exception(res.message ?: "Ошибка загрузки историй")
        }
        Result.success(list)
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception(
            "Ошибка SSL-сертификата на сервере api.example. Проверьте срок действия SSL в панели Beget."
        ))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Uploads the media file with its type first, then publishes the story with the trimmed text.
     */
    suspend fun publishSwift(uri: Uri, isVideo: Boolean, text: String): Result<Unit> = try {
        val filePart = buildMediaPart("file", uri, isVideo)
        val typePart = (if (isVideo) "video" else "image")
            .toRequestBody("text/plain".toMediaType())

        val upRes = api.uploadSwiftMedia(typePart, filePart)
        checkApiErrors(upRes)
        // Publishing happens only after a 200 upload, so a failed upload stops before any story is
        // created.
        if (upRes.effectiveCode() != 200)
            throw Exception(upRes.message ?: "Ошибка загрузки медиа для истории")

        val pubRes = api.publishSwift(text.trim())
        checkApiErrors(pubRes)
        if (pubRes.effectiveCode() != 200)
            throw Exception(pubRes.message ?: "Не удалось опубликовать историю")

        Result.success(Unit)
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception(
            "Ошибка SSL-сертификата на сервере api.example. Проверьте срок действия SSL в панели Beget."
        ))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Records a story view; failures are ignored. */
    suspend fun markSwiftSeen(swid: String, userId: Long) {
        // The response is never inspected, so a non-200 answer is ignored just like a thrown
        // error.
        runCatching { api.regSwiftView(swid, userId) }
    }
    // ── PROFILE ──

    suspend fun updateProfile(
        firstName: String,
        lastName: String,
        username: String,
        email: String,
        about: String,
        website: String,
        gender: String,
    ): Result<Unit> = try {
        val res = api.updateGenSettings(
            firstName.trim(),
            lastName.trim(),
            username.trim(),
            email.trim(),
            about.trim(),
            website.trim(),
            gender,
        )
        checkApiErrors(res)
        if (res.effectiveCode() != 200)
            throw Exception(res.message ?: "Ошибка сохранения профиля")
        // Обновляем локальную сессию
        sessionStore.getSession()?.let { s ->
            sessionStore.saveSession(s.copy(
                username  = username.trim(),
                fullName  = "${firstName.trim()} ${lastName.trim()}".trim(),
                email     = email.trim(),
            ))
        }
        Result.success(Unit)
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception(
            "Ошибка SSL-сертификата на сервере api.example. Проверьте срок действия SSL в панели Beget."
        ))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /*
     * Wraps the avatar, cover and password API calls in Result values. Each method sends its request,
     * passes the response to checkApiErrors, and treats any effectiveCode other than 200 as a failure.
     * That failure carries the server message or a fixed fallback, and on success fields are read from
     * the JSON data object. A TLS handshake failure becomes a fixed SSL-certificate message, and any
     * other Exception is returned as a failure unchanged. Only uploadAvatar writes to the shared
     * SessionStore.
     */

    // ── UPLOAD: AVATAR ─────────────────────────────────────

    suspend fun uploadAvatar(uri: Uri): Result<String> = try {
        val part = buildMediaPart("avatar", uri, false)
        val res = api.uploadAvatar(part)
        checkApiErrors(res)
        if (res.effectiveCode() != 200)
            throw Exception(res.message ?: "Ошибка загрузки аватара")
        // The URL is read only when data is a JSON object; a missing key or non-object data yields
        // an empty string, and the method still returns success with it.
        val url = res.data?.takeIf { it.isJsonObject }?.asJsonObject?.get("avatar_url")?.asString.orEmpty()
        if (url.isNotBlank()) {
            // The stored session is updated only when the URL is non-blank and a session already
            // exists; copy keeps every other session field.
            sessionStore.session?.let { sessionStore.saveSession(it.copy(avatar = url)) }
        }
        Result.success(url)
    } catch (e: SSLHandshakeException) {
        // This catch must stay above the general Exception catch, because SSLHandshakeException is
        // a subclass and would otherwise be handled there.
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── UPLOAD: COVER ──────────────────────────────────────

    suspend fun uploadCover(uri: Uri, crop: CoverCropRect? = null): Result<CoverUploadResult> = try {
        val part = buildMediaPart("cover", uri, false)
        // When crop is null, all four crop arguments are null, so only the file part carries data.
        val textType = "text/plain".toMediaType()
        val res = api.uploadCover(
            part,
            crop?.cropX?.toString()?.toRequestBody(textType),
            crop?.cropY?.toString()?.toRequestBody(textType),
            crop?.cropW?.toString()?.toRequestBody(textType),
            crop?.cropH?.toString()?.toRequestBody(textType),
        )
        checkApiErrors(res)
        if (res.effectiveCode() != 200)
            throw Exception(res.message ?: "Ошибка загрузки обложки")
        val data = res.data?.takeIf { it.isJsonObject }?.asJsonObject
        // Both URLs fall back to empty strings, so a 200 response without these keys still
        // produces a successful CoverUploadResult.
        val coverUrl = data?.get("cover_url")?.asString.orEmpty()
        val origUrl = data?.get("cover_orig_url")?.asString.orEmpty()
        Result.success(CoverUploadResult(coverUrl, origUrl))
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun repositionCover(crop: CoverCropRect): Result<CoverUploadResult> = try {
        // The first API parameter keeps its default value
        val res = api.repositionCover(
            cropX = crop.cropX.toString(),
            cropY = crop.cropY.toString(),
            cropW = crop.cropW.toString(),
            cropH = crop.cropH.toString(),
        )
        checkApiErrors(res)
        if (res.effectiveCode() != 200)
            throw Exception(res.message ?: "Ошибка изменения области обложки")
        val data = res.data?.takeIf { it.isJsonObject }?.asJsonObject
        val coverUrl = data?.get("cover_url")?.asString.orEmpty()
        val origUrl = data?.get("cover_orig_url")?.asString.orEmpty()
        Result.success(CoverUploadResult(coverUrl, origUrl))
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── SETTINGS ───────────────────────────────────────────

    suspend fun changePassword(oldPassword: String, newPassword: String): Result<Unit> = try {
        val res = api.changePassword(oldPassword, newPassword)
        checkApiErrors(res)
        // No body fields are read here, so any 200 response counts as success.
        if (res.effectiveCode() != 200)
            throw Exception(res.message ?: "Не удалось сменить пароль")
        Result.success(Unit)
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /*
     * Turns each account-settings API call into a Result. Each response first goes through
     * checkApiErrors, then any effectiveCode other than 200 becomes an exception carrying the server
     * message or a fixed Russian fallback. Anything thrown is caught and returned as a failure, with
     * TLS handshake errors replaced by a fixed certificate message. The two read calls map the
     * response data onto a model with the shared Gson instance, falling back to a default-constructed
     * model. deleteAccount is the only call that touches the session store.
     */
    // Suspend calls for privacy settings, profile verification, account deletion and full
    // account settings, each wrapping its API call in a Result.

    // ══════════════════════════════════════════════
    // Приватность
    // ══════════════════════════════════════════════

    suspend fun getPrivacySettings(): Result<PrivacySettings> = try {
        val r = api.getPrivacySettings().also { checkApiErrors(it) }
        // Runs after checkApiErrors, so any code other than exactly 200, such as 201 or 403,
        // counts as failure; a null message falls back to the Russian text.
        if (r.effectiveCode() != 200) {
            throw Exception(r.message ?: "Ошибка загрузки приватности")
        }
        val data = r.data
        // Only a JSON object is parsed. Null data, JSON null or any other element, such as an
        // array or a string, yields default PrivacySettings, and a null parse result falls back
        // the same way.
        Result.success(
            if (data == null || data is JsonNull) PrivacySettings()
            else if (data is JsonObject) gson
                .fromJson(data, PrivacySettings::class.java)
                ?: PrivacySettings()
            else PrivacySettings()
        )
    } catch (e: SSLHandshakeException) {
        // This branch must stay above the generic catch, because SSLHandshakeException is itself
        // an Exception and would otherwise be returned with its raw message.
        Result.failure(Exception("Ошибка SSL-сертификата на сервере service.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun setPrivacySettings(
        profileVisibility: String,
        contactPrivacy: String,
        searchVisibility: Boolean,
        followPrivacy: String
    ): Result<Unit> = try {
        // The boolean is sent as a flag string: true becomes "Y" and false becomes "N"; the other
        // three values pass through unchanged.
        val r = api.setPrivacySettings(profileVisibility, contactPrivacy, if (searchVisibility) "Y" else "N", followPrivacy).also { checkApiErrors(it) }
        if (r.effectiveCode() != 200) throw Exception(r.message ?: "Ошибка сохранения приватности")
        Result.success(Unit)
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере service.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ══════════════════════════════════════════════
    // Верификация
    // ══════════════════════════════════════════════

    suspend fun verifyUser(fullName: String, message: String, videoUri: Uri): Result<Unit> = try {
        // Built inside the try, so an exception while preparing the video part also ends as
        // Result.failure.
        val videoPart = buildMediaPart("video_message", videoUri, isVideo = true)
        // Name and message are trimmed and sent as text/plain parts alongside the video part.
        val r = api.verifyUser(fullName.trim().toRequestBody("text/plain".toMediaType()), message.trim().toRequestBody("text/plain".toMediaType()), videoPart).also { checkApiErrors(it) }
        if (r.effectiveCode() != 200) throw Exception(r.message ?: "Не удалось отправить заявку")
        Result.success(Unit)
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере service.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ══════════════════════════════════════════════
    // Удаление аккаунта
    // ══════════════════════════════════════════════

    suspend fun deleteAccount(password: String): Result<Unit> = try {
        val r = api.deleteAccount(password).also { checkApiErrors(it) }
        if (r.effectiveCode() != 200) throw Exception(r.message ?: "Не удалось удалить аккаунт")
        // Reached only after a 200 code, so a wrong password or any error leaves the stored
        // session in place.
        sessionStore.clear()
        Result.success(Unit)
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере service.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun getFullAccountSettings(): Result<FullAccountSettings> = try {
        val r = api.getFullAccountSettings().also { checkApiErrors(it) }
        if (r.effectiveCode() != 200) {
            throw Exception(r.message ?: "Ошибка загрузки настроек")
        }
        // Same mapping as getPrivacySettings: anything but a JSON object gives default
        // FullAccountSettings.
        val data = r.data
        Result.success(
            if (data == null || data is JsonNull) FullAccountSettings()
            else if (data is JsonObject) gson.fromJson(data, FullAccountSettings::class.java)
                ?: FullAccountSettings()
            else FullAccountSettings()
        )
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере service.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /*
     * Wraps each network call for geo lookup and account settings in a Result. Each response goes
     * through checkApiErrors, and any effective code other than 200 becomes an exception carrying the
     * server message or a fixed fallback, so every failure ends as Result.failure instead of escaping.
     * An SSL handshake failure is caught before the general handler and replaced with a fixed message
     * about the server certificate. Only saveFullProfile touches SessionStore, and only after the
     * server has accepted the change.
     */
    suspend fun getGeoCities(countryId: Int, query: String = "", limit: Int = 200): Result<GeoCitiesData> =
        try {
            // The query is trimmed before sending, so a query of only spaces reaches the API as an
            // empty string.
            val res = api.getGeoCities(countryId, query.trim(), limit)
            checkApiErrors(res)
            if (res.effectiveCode() != 200) {
                throw Exception(res.message ?: "Ошибка загрузки списка городов")
            }
            val data: JsonElement? = res.data
            // Data that is missing, JSON null or not an object (an array, for example) yields null
            // instead of a parse error.
            val parsed = if (data != null && !data.isJsonNull && data.isJsonObject) {
                gson.fromJson(data, GeoCitiesData::class.java)
            } else {
                null
            }
            // A null parse result becomes an empty GeoCitiesData, so a success never carries null.
            Result.success(parsed ?: GeoCitiesData())
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }

    suspend fun saveFullProfile(
        firstName: String,
        lastName: String,
        username: String,
        email: String,
        about: String,
        website: String,
        city: String,
        countryId: Int,
        gender: String
    ): Result<Unit> = try {
        val res = api.saveFullAccountProfile(
            firstName = firstName.trim(),
            lastName = lastName.trim(),
            username = username.trim(),
            email = email.trim(),
            about = about.trim(),
            website = website.trim(),
            city = city.trim(),
            countryId = countryId,
            gender = gender
        )
        checkApiErrors(res)
        // The session is updated only after this check passes, so a rejected save leaves the local
        // copy unchanged.
        if (res.effectiveCode() != 200) {
            throw Exception(res.message ?: "Ошибка сохранения профиля")
        }
        
        // Обновляем сессию локально
        val current = sessionStore.getSession()
        // The session is rewritten only when one exists; with no stored session the save still
        // reports success.
        if (current != null) {
            // The outer trim drops the joining space when one part is empty: first "Ivan" and last
            // "" give "Ivan", and both empty give "", which makes the username the display name.
            val fullName = "${firstName.trim()} ${lastName.trim()}".trim()
            val newName = if (fullName.isBlank()) username.trim() else fullName
            // Only username, display name and email are refreshed locally; fields such as about
            // and city stay as they were in the stored session.
            sessionStore.saveSession(
                current.copy(
                    username = username.trim(),
                    fullName = newName,
                    email = email.trim()
                )
            )
        }
        Result.success(Unit)
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun saveSocialLinks(social: SocialLinksSettings): Result<Unit> = try {
        val res = api.saveSocialLinks(
            vkontakte = social.vkontakte.trim(),
            twitter = social.twitter.trim(),
            instagram = social.instagram.trim(),
            youtube = social.youtube.trim(),
            tiktok = social.tiktok.trim(),
            linkedin = social.linkedin.trim(),
            facebook = social.facebook.trim()
        )
        checkApiErrors(res)
        if (res.effectiveCode() != 200) {
            throw Exception(res.message ?: "Ошибка сохранения соцсетей")
        }
        Result.success(Unit)
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun saveFullPrivacy(privacy: AccountPrivacySettings): Result<Unit> = try {
        val res = api.saveFullPrivacy(
            profileVisibility = privacy.profileVisibility,
            followPrivacy = privacy.followPrivacy,
            contactPrivacy = privacy.contactPrivacy,
            searchVisibility = if (privacy.searchVisibility) "Y" else "N",
            onlineInd = privacy.onlineInd
        )
        checkApiErrors(res)
        if (res.effectiveCode() != 200) {
            throw Exception(res.message ?: "Ошибка сохранения приватности")
        }
        Result.success(Unit)
    } catch (e: SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /*
     * Wraps account-settings API calls in Result values. Each public method converts its arguments to
     * the string fields the api expects, sends them, runs checkApiErrors on the raw response, and
     * throws if the effective code is not 200. safeCall then turns any thrown exception into a
     * failure. decodeObject, decodeList and buildMediaPart convert JSON elements into typed values and
     * content URIs into multipart upload parts.
     */

    /**
     * Each boolean flag is sent as "1" or "0", and isEmail chooses which of the two save actions
     * the server runs.
     */
    suspend fun saveAccountNotifs(isEmail: Boolean, prefs: NotifPrefs): Result<Unit> = safeCall {
        val res = api.saveAccountNotifs(
            action = if (isEmail) "save_enotifs" else "save_notifs",
            like = if (prefs.like) "1" else "0",
            subscribe = if (prefs.subscribe) "1" else "0",
            subscribeRequest = if (prefs.subscribeRequest) "1" else "0",
            subscribeAccept = if (prefs.subscribeAccept) "1" else "0",
            reply = if (prefs.reply) "1" else "0",
            repost = if (prefs.repost) "1" else "0",
            mention = if (prefs.mention) "1" else "0"
        )
        // checkApiErrors runs before the generic code check, so a disabled API or a 401 fails with
        // its own exception type.
        checkApiErrors(res)
        if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка сохранения уведомлений")
    }

    suspend fun saveAccountLanguage(language: String): Result<Unit> = safeCall {
        val res = api.saveAccountLanguage(language = language)
        checkApiErrors(res)
        if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка смены языка")
    }

    suspend fun saveMonetization(enabled: Boolean, price: String): Result<Unit> = safeCall {
        // enabled is sent as "Y" or "N". The price is trimmed and a blank one becomes "0": " 15 "
        // is sent as "15" and "  " as "0".
        val res = api.saveMonetization(status = if (enabled) "Y" else "N", price = price.trim().ifBlank { "0" })
        checkApiErrors(res)
        if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка сохранения монетизации")
    }

    private fun checkApiErrors(res: RawApiResponse) {
        if (res.errCode == "api_is_disabled") {
            throw ApiDisabledException("System API отключён на сайте social.example. Включите его в админ-панели SellaVik.")
        }
        // The stored session is cleared before throwing, so that happens even though safeCall then
        // swallows the exception into a failure.
        if (res.effectiveCode() == 401) {
            sessionStore.clear()
            throw UnauthorizedException("Сессия истекла. Войдите снова.")
        }
    }

    private inline fun <reified T> decodeObject(el: JsonElement?): T? {
        // Missing, JSON-null, array or primitive elements return null instead of reaching Gson.
        if (el == null || el.isJsonNull || !el.isJsonObject) return null
        return gson.fromJson(el, T::class.java)
    }

    private inline fun <reified T> decodeList(el: JsonElement?): List<T> {
        if (el == null || el.isJsonNull || !el.isJsonArray) return emptyList()
        // Reified T lets TypeToken build a real List<T> type; a bare List would make Gson produce
        // untyped maps.
        val type = TypeToken.getParameterized(List::class.java, T::class.java).type
        return gson.fromJson<List<T>>(el, type) ?: emptyList()
    }

    private fun buildMediaPart(fieldName: String, uri: Uri, isVideo: Boolean): MultipartBody.Part {
        val input = context.contentResolver.openInputStream(uri) ?: throw Exception("Не удалось прочитать выбранный файл")
        // The whole file is read into memory before upload.
        val bytes = input.use { it.readBytes() }
        val mime = context.contentResolver.getType(uri) ?: if (isVideo) "video/mp4" else "image/jpeg"
        // For video, "video/quicktime" gives mov and any other non-webm type gives mp4. For
        // images, an unmatched type such as "image/heic" falls back to jpg.
        val ext = when {
            isVideo && mime.contains("webm") -> "webm"
            isVideo && mime.contains("quicktime") -> "mov"
            isVideo -> "mp4"
            mime.contains("png") -> "png"
            mime.contains("gif") -> "gif"
            mime.contains("webp") -> "webp"
            else -> "jpg"
        }
        val body = bytes.toRequestBody(mime.toMediaType())
        return MultipartBody.Part.createFormData(fieldName, "upload.$ext", body)
    }

    // Inline so that suspending calls can run inside the block.
    private inline fun <T> safeCall(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
