/*
 * Holds one person entry decoded from JSON by Gson, with snake_case keys mapped through
 * SerializedName; keys that are absent keep the defaults shown.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class PersonItem(
    val id: Long         = 0,
    @SerializedName("offset_id") val offsetId: Long? = null,
    val username: String  = "",
    val name: String       = "",
    val avatar: String     = "",
    val about: String      = "",
    val verified: String   = "0",
    @SerializedName("is_following") val isFollowing: Boolean = false,
    @SerializedName("is_user") val isUser: Boolean = false,
    @SerializedName("pending_req") val pendingReq: Boolean = false
)
