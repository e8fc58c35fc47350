/*
 * Turns a per-message key function into an index-based one by looking up items[index], so every
 * index must lie within the list.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.ChatMessageItem

internal class ItemKeyFunction(
    private val key: (ChatMessageItem) -> Any,
    private val items: List<ChatMessageItem>
) : (Int) -> Any {

    override fun invoke(index: Int): Any =
        key(items[index])
}
