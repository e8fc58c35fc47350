/*
 * Holds privacy choices that Gson maps from snake_case JSON keys.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

/**
 * With every field defaulted, a no-argument instance is visible to everyone and searchable.
 */
data class PrivacySettings(
    @SerializedName("profile_visibility")
    val profileVisibility: String = "everyone",

    @SerializedName("contact_privacy")
    val contactPrivacy: String = "everyone",

    @SerializedName("search_visibility")
    val searchVisibility: Boolean = true,
)
