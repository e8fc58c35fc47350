/*
 * Holds an item's media paths; duration defaults to 10 when absent.
 */
package ru.sellavik.app.data

data class SwiftMedia(
    val src: String? = null,
    val source: String? = null,
    val duration: Int = 10,
)
