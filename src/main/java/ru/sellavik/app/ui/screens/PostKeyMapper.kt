package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.PostItem

// Stable list key: post id joined with the offset id (0 when absent).
val PostKeyMapper: (PostItem) -> Any = { "${it.id}_${it.offsetId ?: 0L}" }
