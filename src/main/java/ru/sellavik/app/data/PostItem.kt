/*
 * Holds one feed post read by Gson, with snake_case JSON keys mapped through SerializedName and a
 * default for every field. Counters stay strings as received. pagingOffset gives the cursor for
 * the next page, and displayText gives the body as plain text.
 */
package ru.sellavik.app.data

import androidx.core.text.HtmlCompat
import com.google.gson.annotations.SerializedName

data class PostItem(
    val id: Long = 0,
    @SerializedName("user_id") val userId: Long = 0,
    @SerializedName("offset_id") val offsetId: Long? = null,
    val text: String = "",
    @SerializedName("og_text") val ogText: String = "",
    val type: String = "text",
    val time: String = "",
    val url: String = "",
    @SerializedName("replys_count") val replysCount: String = "0",
    @SerializedName("reposts_count") val repostsCount: String = "0",
    @SerializedName("likes_count") val likesCount: String = "0",
    @SerializedName("is_owner") val isOwner: Boolean = false,
    @SerializedName("can_delete") val canDelete: Boolean = false,
    @SerializedName("has_liked") val hasLiked: Boolean = false,
    @SerializedName("has_saved") val hasSaved: Boolean = false,
    @SerializedName("has_reposted") val hasReposted: Boolean = false,
    @SerializedName("is_repost") val isRepost: Boolean = false,
    val reposter: ReposterInfo? = null,
    val advertising: Boolean = false,
    val owner: PostOwner? = null,
    val media: List<PostMedia> = emptyList(),
    val poll: PollData? = null,
    val gif: String? = null
) {
    /** Смещение для пагинации: offset_id, если он есть, иначе id. */
    fun pagingOffset(): Long = offsetId ?: id

    fun displayText(): String {
        // Blank or whitespace-only text falls back to ogText, so text "  " with ogText "<p>Hi</p>"
        // yields "Hi".
        val raw = text.ifBlank { ogText }
        if (raw.isBlank()) return ""
        // Compact mode turns the markup into plain text, and trim removes the newlines that block
        // tags leave at the edges.
        return HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_COMPACT)
            .toString()
            .trim()
    }
}
