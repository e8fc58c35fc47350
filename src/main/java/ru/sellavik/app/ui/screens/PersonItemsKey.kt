/*
 * Maps a list index to the key computed for the item at that index; an index out of range throws.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.PersonItem

internal class PersonItemsKey(
    private val key: (PersonItem) -> Any,
    private val items: List<PersonItem>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
