/*
 * Holds one chat message mapped by Gson and gives null-safe defaults for side, media type and
 * time, plus a plain-text form of the message body.
 */
package ru.sellavik.app.data

import androidx.core.text.HtmlCompat
import com.google.gson.annotations.SerializedName

data class ChatMessageItem(
    val id: Long = 0,
    @SerializedName("sent_by") val sentBy: Long = 0,
    @SerializedName("sent_to") val sentTo: Long = 0,
    val message: String? = null,
    @SerializedName("msg_raw") val msgRaw: String? = null,
    @SerializedName("media_file") val mediaFile: String? = null,
    @SerializedName("audio_record") val audioRecord: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
    val side: String? = null,
    val time: String? = null,
) {
    fun safeSide(): String = side ?: "left"
    fun safeMediaType(): String = mediaType ?: "none"
    fun safeTime(): String = time ?: ""
    /** msg_raw, иначе message; превращаем HTML в текст */
    fun displayMessage(): String {
        // msgRaw wins unless it is null or blank; otherwise message is used, or an empty string.
        val raw = when {
            msgRaw.isNullOrBlank() -> message ?: ""
            else -> msgRaw
        }
        if (raw.isBlank()) return ""
        // Only text containing '<' or '&' is parsed as HTML in compact mode, so "a &amp; b"
        // becomes "a & b"; if parsing throws, the trimmed raw text is returned.
        if (raw.contains('<') || raw.contains('&')) {
            return runCatching {
                HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
            }.getOrElse { raw.trim() }
        }
        return raw.trim()
    }
}
