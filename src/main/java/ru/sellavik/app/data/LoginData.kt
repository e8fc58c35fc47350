/*
 * Wraps the login response; user stays null when no user object arrives.
 */
package ru.sellavik.app.data

data class LoginData(
    val user: LoginUser? = null
)
