/*
 * Turns each account-settings API call into a Result. Each response first goes through
 * checkApiErrors, then any effectiveCode other than 200 becomes an exception carrying the server
 * message or a fixed Russian fallback. Anything thrown is caught and returned as a failure, with
 * TLS handshake errors replaced by a fixed certificate message. The two read calls map the
 * response data onto a model with the shared Gson instance, falling back to a default-constructed
 * model. deleteAccount is the only call that touches the session store.
 */
package ru.sellavik.app.data

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import javax.net.ssl.SSLHandshakeException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

// Suspend calls for privacy settings, profile verification, account deletion and full
// account settings, each wrapping its API call in a Result.
class SellaVikRepository(
    private val api: SellaVikApi,
    private val sessionStore: SessionStore
) {
    /**
     * Shared by both read calls to map the data field onto model classes.
     */
    private val gson = Gson()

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
}
