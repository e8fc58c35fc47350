/*
 * Adapts a per-item content-type function to index lookup over the stored list; indexes past its
 * end throw.
 */
package ru.sellavik.app.ui.screens

// Maps an index to the content type of the item at that position.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
