/*
 * Holds one post with the posts before and after it; reply and view flags default to true.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class ThreadData(
    val post: PostItem? = null,
    val prev: List<PostItem> = emptyList(),
    val next: List<PostItem> = emptyList(),
    @SerializedName("can_reply") val canReply: Boolean = true,
    @SerializedName("can_see") val canSee: Boolean = true,
)
