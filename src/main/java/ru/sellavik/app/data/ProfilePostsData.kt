/*
 * Wraps a list of posts, which is empty unless one is given.
 */
package ru.sellavik.app.data

data class ProfilePostsData(
    val posts: List<PostItem> = emptyList()
)
