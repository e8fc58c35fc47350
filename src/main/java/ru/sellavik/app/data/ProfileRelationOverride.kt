/*
 * Holds three relation flags that Gson maps from snake_case JSON keys, each false by default.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class ProfileRelationOverride(
    @SerializedName("is_blocked_visitor")
    val isBlockedVisitor: Boolean = false,

    @SerializedName("is_blocked_profile")
    val isBlockedProfile: Boolean = false,

    @SerializedName("is_following")
    val isFollowing: Boolean = false,
)
