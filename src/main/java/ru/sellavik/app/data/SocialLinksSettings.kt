/*
 * Holds one profile link per social network; an unset network is an empty string.
 */
package ru.sellavik.app.data

data class SocialLinksSettings(
    val vkontakte: String = "",
    val twitter: String = "",
    val instagram: String = "",
    val youtube: String = "",
    val tiktok: String = "",
    val linkedin: String = "",
    val facebook: String = "",
)
