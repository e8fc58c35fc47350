/*
 * Holds a user profile that Gson fills from snake_case JSON keys, with defaults for absent fields,
 * and derives display values: a name with a fallback, follow and block flags, and count labels.
 */
package ru.sellavik.app.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Counts stay as nullable JsonElement and become text only through jsonCountText.
 */
data class UserProfile(
    val id: Long = 0,
    val avatar: String = "",
    val cover: String = "",
    @SerializedName("cover_orig") val coverOrig: String = "",
    @SerializedName("first_name") val firstName: String = "",
    @SerializedName("last_name") val lastName: String = "",
    @SerializedName("user_name") val userName: String = "",
    @SerializedName("is_verified") val isVerified: Boolean = false,
    val website: String = "",
    @SerializedName("about_you") val aboutYou: String = "",
    val gender: String = "M",
    val email: String = "",
    val country: String = "",
    @SerializedName("post_count") val postCount: JsonElement? = null,
    @SerializedName("following_count") val followingCount: JsonElement? = null,
    @SerializedName("follower_count") val followerCount: JsonElement? = null,
    @SerializedName("member_since") val memberSince: String = "",
    @SerializedName("is_following") val isFollowing: Boolean = false,
    @SerializedName("is_blocked_profile") val isBlockedProfile: Boolean = false,
    val user: ProfileRelationOverride? = null,
) {
    /**
     * Trimming drops the stray space, so first "Ann" with an empty last name gives "Ann", and two
     * blank names give userName.
     */
    fun fullName(): String = "$firstName $lastName".trim().ifBlank { userName }
    /**
     * A non-null flag from the nested user wins, otherwise the top-level field applies;
     * effectiveBlocked uses the same rule.
     */
    fun effectiveFollowing(): Boolean = user?.isFollowing ?: isFollowing
    fun effectiveBlocked(): Boolean = user?.isBlockedProfile ?: isBlockedProfile
    fun postsText(): String = postCount.jsonCountText()
    fun followingText(): String = followingCount.jsonCountText()
    fun followersText(): String = followerCount.jsonCountText()
}
