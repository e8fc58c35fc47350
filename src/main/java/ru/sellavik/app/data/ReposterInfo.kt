package ru.sellavik.app.data

// Кто репостнул
data class ReposterInfo(
    val name: String = "",
    val username: String = ""
)
