/*
 * Models one item, whose text can be read with HTML markup stripped.
 */
package ru.sellavik.app.data

import androidx.core.text.HtmlCompat

data class SwiftItem(
    val swid: String = "",
    val type: String = "image",
    val text: String = "",
    val time: String = "",
    val seen: Int = 0,
    val media: SwiftMedia? = null,
) {
    fun cleanText(): String = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
    /**
     * Videos take media.source, other types media.src; the chosen value, possibly null, then goes
     * through resolveMediaUrl.
     */
    fun mediaUrl(): String? = resolveMediaUrl(if (type == "video") media?.source else media?.src)
}
