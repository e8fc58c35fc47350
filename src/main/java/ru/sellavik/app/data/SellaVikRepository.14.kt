/*
 * Wraps account-settings API calls in Result values. Each public method converts its arguments to
 * the string fields the api expects, sends them, runs checkApiErrors on the raw response, and
 * throws if the effective code is not 200. safeCall then turns any thrown exception into a
 * failure. decodeObject, decodeList and buildMediaPart convert JSON elements into typed values and
 * content URIs into multipart upload parts.
 */
package ru.sellavik.app.data

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import javax.net.ssl.SSLHandshakeException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class SellaVikRepository(
    private val context: Context,
    private val api: SellaVikApi,
    private val sessionStore: SessionStore
) {
    private val gson = Gson()

    /**
     * Each boolean flag is sent as "1" or "0", and isEmail chooses which of the two save actions
     * the server runs.
     */
    suspend fun saveAccountNotifs(isEmail: Boolean, prefs: NotifPrefs): Result<Unit> = safeCall {
        val res = api.saveAccountNotifs(
            s = if (isEmail) "save_enotifs" else "save_notifs",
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
        val res = api.saveAccountLanguage(lang = language)
        checkApiErrors(res)
        if (res.effectiveCode() != 200) throw Exception(res.message ?: "Ошибка смены языка")
    }

    suspend fun saveMonetization(enabled: Boolean, price: String): Result<Unit> = safeCall {
        // enabled is sent as "Y" or "N". The price is trimmed and a blank one becomes "0": " 15 "
        // is sent as "15" and "  " as "0".
        val res = api.saveMonetization(enabled = if (enabled) "Y" else "N", max = price.trim().ifBlank { "0" })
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
