/*
 * Picks the URL to show for a media item and passes it through resolveMediaUrl: videos always use
 * the poster thumbnail, and other media use src, then image_thumb.
 */
package ru.sellavik.app.data

data class PostMedia(
    val id: Long = 0,
    val type: String = "",
    val src: String = "",
    val x: PostMediaExtra? = null,
) {
    fun displayImageUrl(): String {
        val raw = when {
            type == "video" -> x?.posterThumb ?: ""
            src.isNotBlank() -> src
            else -> x?.imageThumb ?: ""
        }
        return resolveMediaUrl(raw)
    }

    fun videoSourceUrl(): String = resolveMediaUrl(src)
}
