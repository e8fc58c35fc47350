/*
 * Describes one hashtag entry; total is a string defaulting to "0".
 */
package ru.sellavik.app.data

data class HashtagItem(
    val id: Long = 0,
    val tag: String = "",
    val hashtag: String = "",
    val total: String = "0"
)
