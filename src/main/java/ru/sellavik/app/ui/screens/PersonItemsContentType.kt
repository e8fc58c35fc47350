/*
 * Maps a list index to the content type computed for the item at that index; an index out of range
 * throws.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.PersonItem

internal class PersonItemsContentType(
    private val contentType: (PersonItem) -> Any?,
    private val items: List<PersonItem>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
