/*
 * Holds one chat-list row mapped by Gson from snake_case JSON keys and derives display values that
 * never fail on missing data: blank names, counts and messages fall back to placeholders or 0,
 * media markers become Russian labels, and the online flag comes from a nested JSON object.
 */
package ru.sellavik.app.data

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName

data class ChatItem(
    @SerializedName("chat_id") val chatId: Long = 0,
    @SerializedName("user_id") val userId: Long = 0,
    val username: String? = null,
    val name: String? = null,
    val avatar: String? = null,
    @SerializedName("last_message") val lastMessage: String? = null,
    @SerializedName("new_messages") val newMessages: String? = null,
    val time: String? = null,
    val verified: String? = null,
    @SerializedName("is_online") val isOnlineRaw: JsonElement? = null,
) {
    fun displayName(): String = (name ?: "").trim().ifBlank {
        val u = (username ?: "").trim()
        if (u.isNotBlank()) "@$u" else "Пользователь #$userId"
    }
    fun safeAvatar(): String? = resolveMediaUrl(avatar)
    fun safeTime(): String = time ?: ""
    fun isVerified(): Boolean = verified == "1"
    /**
     * "3" gives 3; null, blank or non-numeric text gives 0.
     */
    fun unreadCount(): Int = (newMessages ?: "").trim().toIntOrNull() ?: 0
    fun messagePreview(): String {
        val raw = (lastMessage ?: "").trim()
        return when (raw) {
            "" -> "Нет сообщений"
            "Audio" -> "Голосовое сообщение"
            "Image" -> "Фотография"
            "Video" -> "Видеосообщение"
            else -> raw
        }
    }

    /** Онлайн, если online_ind равен "on" или "1" */
    fun isOnline(): Boolean {
        val el = isOnlineRaw ?: return false
        // Accepts a JSON object or a string that holds JSON; any other shape, or a string that
        // fails to parse, gives false.
        val obj = when {
            el.isJsonObject -> el.asJsonObject
            el.isJsonPrimitive && el.asJsonPrimitive.isString -> {
                runCatching { JsonParser.parseString(el.asString) }
                    .getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            }
            else -> null
        } ?: return false
        val ind = obj.get("online_ind")?.takeIf { it.isJsonPrimitive }?.asString ?: return false
        return ind == "on" || ind == "1"
    }
}
