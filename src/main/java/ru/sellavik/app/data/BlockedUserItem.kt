/*
 * Plain data holder for one blocked user's id, names and avatar.
 */
package ru.sellavik.app.data

data class BlockedUserItem(
    val id: Long = 0,
    val username: String = "",
    val name: String = "",
    val avatar: String = "",
)
