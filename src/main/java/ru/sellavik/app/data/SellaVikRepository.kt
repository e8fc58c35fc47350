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
import com.google.gson.Gson
import com.google.gson.JsonElement
import javax.net.ssl.SSLHandshakeException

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
                token = authToken,
                userId = user.userId,
                username = user.userName,
                displayName = (user.firstName + " " + user.lastName).trim().ifBlank { user.userName },
                profilePictureUrl = resolveMediaUrl(user.profilePicture),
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

}
