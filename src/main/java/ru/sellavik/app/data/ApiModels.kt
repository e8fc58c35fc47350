/*
 * Helpers for API data: a JSON count as text, a zoomed and panned cover frame mapped to a crop
 * rectangle in image fractions, and relative media paths made absolute against the API host.
 */
package ru.sellavik.app.data

import com.google.gson.JsonElement
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal fun JsonElement?.jsonCountText(): String = when {
    this == null || isJsonNull -> "0"
    !isJsonPrimitive -> "0"
    else -> asString
}

fun computeCoverCropRect(
    natW: Float,
    natH: Float,
    frameW: Float,
    frameH: Float,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
): CoverCropRect {
    if (natW <= 0f || natH <= 0f || frameW <= 0f || frameH <= 0f) {
        return CoverCropRect(0f, 0f, 1f, 1f)
    }
    val z = zoom.coerceIn(1f, 3f)
    // Example: a 2000x1000 image in a 400x400 frame at zoom 1 gives cover 0.4 and display 800x400;
    // offsetX -200 yields left 0.25, width 0.5, top 0, height 1.
    val cover = max(frameW / natW, frameH / natH)
    val dispW = (natW * cover * z).coerceAtLeast(1f)
    val dispH = (natH * cover * z).coerceAtLeast(1f)
    val left = (-offsetX / dispW).coerceIn(0f, 0.95f)
    val top = (-offsetY / dispH).coerceIn(0f, 0.95f)
    val w = (frameW / dispW).coerceIn(0.05f, 1f - left)
    val h = (frameH / dispH).coerceIn(0.05f, 1f - top)
    return CoverCropRect(left, top, w, h)
}

fun resolveMediaUrl(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    val trimmed = raw.trim()
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
    return "${ApiClient.baseUrl.trimEnd('/')}/${trimmed.trimStart('/')}"
}
