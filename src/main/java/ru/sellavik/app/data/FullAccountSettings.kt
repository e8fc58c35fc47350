/*
 * Holds one account's full settings as Gson reads them from JSON: profile text, country and
 * language choices, flags, nested social, privacy and notification preferences, and the option and
 * blocked-user lists. SerializedName maps the snake_case keys; other properties use their own
 * names as keys.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, which Gson uses.
 * Any key absent from the JSON therefore keeps its default, such as countryId 1 or gender "M".
 * Several flags stay strings ("0", "N") while isPremium is a real Boolean.
 */
data class FullAccountSettings(
    @SerializedName("first_name")
    val firstName: String = "",
    @SerializedName("last_name")
    val lastName: String = "",
    val username: String = "",
    val email: String = "",
    val phone: String = "",
    val about: String = "",
    val website: String = "",
    val city: String = "",
    @SerializedName("country_id")
    val countryId: Int = 1,
    @SerializedName("country_code")
    val countryCode: String = "",
    @SerializedName("country_name")
    val countryName: String = "",
    val gender: String = "M",
    val language: String = "russian",
    val avatar: String = "",
    val cover: String = "",
    @SerializedName("cover_orig")
    val coverOrig: String = "",
    val verified: String = "0",
    @SerializedName("is_premium")
    val isPremium: Boolean = false,
    @SerializedName("cont_monetization")
    val contMonetization: String = "N",
    @SerializedName("subscription_price")
    val subscriptionPrice: String = "0",
    val social: SocialLinksSettings = SocialLinksSettings(),
    val privacy: AccountPrivacySettings = AccountPrivacySettings(),
    val notifs: NotifPrefs = NotifPrefs(),
    val enotifs: NotifPrefs = NotifPrefs(),
    @SerializedName("email_notifications_enabled")
    val emailNotificationsEnabled: Boolean = false,
    val countries: List<CountryOption> = emptyList(),
    val languages: List<LanguageOption> = emptyList(),
    @SerializedName("blocked_users")
    val blockedUsers: List<BlockedUserItem> = emptyList(),
)
