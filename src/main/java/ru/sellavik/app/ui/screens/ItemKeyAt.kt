/*
 * Adapts a per-item key function to index lookup; out-of-range indexes throw.
 */
package ru.sellavik.app.ui.screens

// Maps an index to the key of the item at that position.
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
