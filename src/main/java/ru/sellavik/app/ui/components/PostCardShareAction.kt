/*
 * Menu click handler that closes the post menu and opens the system share chooser with a
 * plain-text link to the post.
 */
package ru.sellavik.app.ui.components

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import ru.sellavik.app.data.PostItem

internal class PostCardShareAction(
    private val post: PostItem,
    private val context: Context,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        menuExpanded.value = false
        // Posts without their own link are shared via the thread page
        val url = post.url.ifBlank { "https://social.example/thread/${post.id}" }
        // ACTION_SEND with a text/plain type lets any app that accepts plain text receive the
        // link.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        context.startActivity(Intent.createChooser(intent, "Поделиться постом"))
    }
}
