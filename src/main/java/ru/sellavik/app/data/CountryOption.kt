/*
 * Holds a country's id, code and name; id defaults to 1.
 */
package ru.sellavik.app.data

data class CountryOption(
    val id: Int = 1,
    val code: String = "",
    val name: String = "",
)
