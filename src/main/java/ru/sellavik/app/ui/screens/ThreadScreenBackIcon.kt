/*
 * Wraps a back action in a composable object so the thread screen's top bar can show a back arrow
 * that runs it.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Кнопка «назад» в верхней панели ветки. */
internal class ThreadScreenBackIcon(private val onBack: () -> Unit) {
    /**
     * Called as ThreadScreenBackIcon(onBack)() in a composable scope, and onBack runs on every
     * tap.
     */
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
