/*
 * Turns a per-item key function into an index lookup. p1 must be a valid index into items.
 */
package ru.sellavik.app.ui.screens

private class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
