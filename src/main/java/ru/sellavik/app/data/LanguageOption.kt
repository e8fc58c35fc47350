/*
 * Pairs a language slug with its display name; slug defaults to "russian".
 */
package ru.sellavik.app.data

data class LanguageOption(
    val slug: String = "russian",
    val name: String = ""
)
