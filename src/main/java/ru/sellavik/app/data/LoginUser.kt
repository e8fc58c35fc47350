/*
 * Holds a logged-in user's profile parsed by Gson; SerializedName maps each snake_case JSON key to
 * its camelCase property.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class LoginUser(
    @SerializedName("user_id") val userId: Long = 0,
    @SerializedName("first_name") val firstName: String = "",
    @SerializedName("last_name") val lastName: String = "",
    @SerializedName("user_name") val userName: String = "",
    @SerializedName("profile_picture") val profilePicture: String = "",
    @SerializedName("cover_picture") val coverPicture: String = "",
    val email: String = "",
    @SerializedName("is_verified") val isVerified: Boolean = false,
    @SerializedName("about_you") val aboutYou: String = ""
)
