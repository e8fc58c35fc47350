/*
 * Keeps the logged-in session in private shared preferences and mirrors its token in a volatile
 * field. saveSession writes every field in one edit, getSession rebuilds them, and clear wipes the
 * field and the whole file.
 */
package ru.sellavik.app.data

import android.content.Context

class SessionStore(context: Context) {

    private val prefs = context.getSharedPreferences("sellavik_session", Context.MODE_PRIVATE)

    @Volatile
    var currentToken: String? = prefs.getString(KEY_TOKEN, null)
        private set

    val session: SavedSession?
        @JvmName("readSession") get() = getSession()

    fun getSession(): SavedSession? {
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        val userId = prefs.getLong(KEY_USER_ID, 0L)
        // A blank token, or a user id of 0 or below (such as the 0L default when the key is
        // missing), gives no session.
        if (token.isBlank() || userId <= 0L) return null

        return SavedSession(
            authToken = token,
            userId = userId,
            username = prefs.getString(KEY_USERNAME, "") ?: "",
            fullName = prefs.getString(KEY_FULL_NAME, "") ?: "",
            avatar = prefs.getString(KEY_AVATAR, "") ?: "",
            email = prefs.getString(KEY_EMAIL, "") ?: "",
        )
    }

    fun saveSession(session: SavedSession) {
        currentToken = session.authToken
        prefs.edit()
            .putString(KEY_TOKEN, session.authToken)
            .putLong(KEY_USER_ID, session.userId)
            .putString(KEY_USERNAME, session.username)
            .putString(KEY_FULL_NAME, session.fullName)
            .putString(KEY_AVATAR, session.avatar)
            .putString(KEY_EMAIL, session.email)
            .apply()
    }

    fun clear() {
        currentToken = null
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_TOKEN = "auth_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USERNAME = "username"
        const val KEY_FULL_NAME = "full_name"
        const val KEY_AVATAR = "avatar"
        const val KEY_EMAIL = "email"
    }
}
