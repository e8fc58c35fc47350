/*
 * Holds one poll option whose percentage stays raw JSON until percentageInt converts it.
 */
package ru.sellavik.app.data

import com.google.gson.JsonElement

data class PollOption(
    val percentage: JsonElement? = null,
    val total: Int = 0,
    val option: String = ""
) {
    /**
     * Removes commas and truncates, so "12.7" gives 12 and "1,234.5" gives 1234; null,
     * non-primitive or unparseable values give 0.
     */
    fun percentageInt(): Int {
        return percentage?.takeIf { it.isJsonPrimitive }?.asString
            ?.replace(",", "")
            ?.toDoubleOrNull()
            ?.toInt() ?: 0
    }
}
