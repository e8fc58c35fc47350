/*
 * Turns a per-item content-type function into an index lookup. p1 must be a valid index into
 * items.
 */
package ru.sellavik.app.ui.screens

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
