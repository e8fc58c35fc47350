/*
 * Gson model of the auth and refresh token pair with the token's expiry.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class AuthTokens(
    @SerializedName("auth_token") val authToken: String = "",
    @SerializedName("refresh_token") val refreshToken: String = "",
    @SerializedName("auth_token_expiry") val authTokenExpiry: Long = 0L,
)
