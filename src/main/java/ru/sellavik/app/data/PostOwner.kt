/*
 * Holds a post owner's profile fields, each with a default value.
 */
package ru.sellavik.app.data

data class PostOwner(
    val id: Long = 0,
    val url: String = "",
    val avatar: String = "",
    val username: String = "",
    val name: String = "",
    val verified: String = "0"
)
