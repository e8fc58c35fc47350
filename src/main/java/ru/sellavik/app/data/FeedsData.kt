/*
 * Wraps a feed as a list of post items, empty when none are given.
 */
package ru.sellavik.app.data

data class FeedsData(
    val feeds: List<PostItem> = emptyList()
)
