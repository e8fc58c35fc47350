/*
 * Wraps each network call for geo lookup and account settings in a Result. Each response goes
 * through checkApiErrors, and any effective code other than 200 becomes an exception carrying the
 * server message or a fixed fallback, so every failure ends as Result.failure instead of escaping.
 * An SSL handshake failure is caught before the general handler and replaced with a fixed message
 * about the server certificate. Only saveFullProfile touches SessionStore, and only after the
 * server has accepted the change.
 */
package ru.sellavik.app.data

import com.google.gson.Gson
import com.google.gson.JsonElement
import javax.net.ssl.SSLHandshakeException

class SellaVikRepository(
    private val api: SellaVikApi,
    private val sessionStore: SessionStore,
    private val gson: Gson
) {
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
            genderCode = gender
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
                    accountUsername = username.trim(),
                    accountName = newName,
                    accountEmail = email.trim()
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
            onlineIndicatorVisibility = privacy.onlineInd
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
}
