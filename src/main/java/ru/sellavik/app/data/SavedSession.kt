package ru.sellavik.app.data

// Модель сохранённой сессии
data class SavedSession(
    val authToken: String,
    val userId: Long,
    val username: String,
    val fullName: String,
    val avatar: String,
    val email: String
)
