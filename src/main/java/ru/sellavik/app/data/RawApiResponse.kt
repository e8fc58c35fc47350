/*
 * Holds a loose server reply whose data and like/repost parts stay raw JsonElement trees.
 */
package ru.sellavik.app.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class RawApiResponse(
    val code: Int? = null,
    val status: String? = null,
    @SerializedName("err_code")
    val errCode: String? = null,
    val message: String? = null,
    val data: JsonElement? = null,
    val auth: AuthTokens? = null,

    @SerializedName("post_likes")
    val postLikes: JsonElement? = null,

    @SerializedName("post_reposts")
    val postReposts: JsonElement? = null,

    ) {
    /**
     * Uses code first, then status parsed as an integer, else 0; status "ok" gives 0.
     */
    fun effectiveCode(): Int = code ?: status?.toIntOrNull() ?: 0
}
