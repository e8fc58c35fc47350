/*
 * Builds a text-change callback that writes each new value into postText.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun PostTextChangeHandler(postText: MutableState<String>): (String) -> Unit {
    return { value: String ->
        postText.value = value
    }
}
