/*
 * Gson model of account privacy options under snake_case JSON names; since every parameter has a
 * default, fields missing from the response keep these defaults.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class AccountPrivacySettings(
    @SerializedName("profile_visibility") val profileVisibility: String = "everyone",
    @SerializedName("follow_privacy") val followPrivacy: String = "everyone",
    @SerializedName("contact_privacy") val contactPrivacy: String = "everyone",
    @SerializedName("search_visibility") val searchVisibility: Boolean = true,
    @SerializedName("online_ind") val onlineInd: String = "",
)
