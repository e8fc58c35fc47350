/*
 * Holds per-event notification switches read by Gson; each defaults to true, so a missing key
 * leaves that notification enabled.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class NotifPrefs(
    val like: Boolean = true,
    val subscribe: Boolean = true,
    @SerializedName("subscribe_request") val subscribeRequest: Boolean = true,
    @SerializedName("subscribe_accept") val subscribeAccept: Boolean = true,
    val reply: Boolean = true,
    val repost: Boolean = true,
    val mention: Boolean = true
)
