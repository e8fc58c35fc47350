/*
 * Wraps the avatar, cover and password API calls in Result values. Each method sends its request,
 * passes the response to checkApiErrors, and treats any effectiveCode other than 200 as a failure.
 * That failure carries the server message or a fixed fallback, and on success fields are read from
 * the JSON data object. A TLS handshake failure becomes a fixed SSL-certificate message, and any
 * other Exception is returned as a failure unchanged. Only uploadAvatar writes to the shared
 * SessionStore.
 */
package ru.sellavik.app.data

import android.net.Uri
import javax.net.ssl.SSLHandshakeException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class SellaVikRepository(
    private val api: SellaVikApi,
    private val sessionStore: SessionStore,
) {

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
            sessionStore.session?.let { sessionStore.saveSession(it.copy(avatarUrl = url)) }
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

}
