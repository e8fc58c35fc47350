package ru.sellavik.app.data

/** Прямоугольник обрезки обложки. */
data class CoverCropRect(
    val cropX: Float,
    val cropY: Float,
    val cropW: Float,
    val cropH: Float,
)
