/*
 * Maps a message to its id for use as a list item key.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.ChatMessageItem

internal object MessageKey : (ChatMessageItem) -> Any {

    override fun invoke(item: ChatMessageItem): Any =
        item.id
}
