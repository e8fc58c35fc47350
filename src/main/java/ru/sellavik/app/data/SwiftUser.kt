/*
 * Maps a user entry read by Gson, renaming two snake_case keys, and carries that user's item list.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class SwiftUser(
    val id: Long = 0L,
    val username: String = "",
    val name: String = "",
    val avatar: String = "",
    @SerializedName("is_user") val isUser: Boolean = false,
    @SerializedName("has_unseen") val hasUnseen: Boolean = false,
    val swift: List<SwiftItem> = emptyList(),
)
