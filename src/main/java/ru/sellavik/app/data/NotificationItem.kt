/*
 * Holds one notification decoded from JSON by Gson, with snake_case keys mapped through
 * SerializedName; keys that are absent keep the defaults, and post_id and user_id stay null.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class NotificationItem(
    val id: Long      = 0,
    @SerializedName("notifier_id") val notifierId: Long = 0,
    val username: String    = "",
    val name: String        = "",
    val avatar: String      = "",
    val subject: String     = "",
    @SerializedName("entry_id") val entryId: Long = 0,
    @SerializedName("post_id")  val postId: Long? = null,
    @SerializedName("user_id")  val userId: Long? = null,
    val time: String = ""
)
