/*
 * Wraps the remote API for stories and profile edits, returning every outcome as a Result instead
 * of letting exceptions escape. Each method calls the API, passes the response through
 * checkApiErrors, then judges success by effectiveCode; any other code becomes an exception
 * carrying the server message or a Russian fallback. A TLS handshake failure is replaced with a
 * fixed explanatory message, while other exceptions are returned unchanged. updateProfile also
 * rewrites the cached session once the server accepts the change.
 */
package ru.sellavik.app.data

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.net.ssl.SSLHandshakeException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class SellaVikRepository(
    private val api: SellaVikApi,
    private val sessionStore: SessionStore,
    private val gson: Gson,
) {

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
                    ).getType()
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
                name      = "${firstName.trim()} ${lastName.trim()}".trim(),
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

}
