/*
 * Holds a poll decoded by Gson: its total, its options and an integer hasVoted flag.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class PollData(
    @SerializedName("has_voted") val hasVoted: Int = 0,
    val total: Int = 0,
    val options: List<PollOption> = emptyList()
)
