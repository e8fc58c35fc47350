/*
 * Holds the two URLs for an uploaded cover, each an empty string unless set.
 */
package ru.sellavik.app.data

data class CoverUploadResult(
    val coverUrl: String = "",
    val coverOrigUrl: String = "",
)
