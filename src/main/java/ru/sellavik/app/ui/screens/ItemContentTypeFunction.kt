/*
 * Turns a per-message content-type function into an index-based one over the list reference
 * captured at construction, so a new list needs a new instance.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.ChatMessageItem

internal class ItemContentTypeFunction(
    private val contentType: (ChatMessageItem) -> Any?,
    private val items: List<ChatMessageItem>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
