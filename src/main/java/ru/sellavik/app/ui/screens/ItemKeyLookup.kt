/*
 * Maps an index to its item's key; indices out of range throw.
 */
package ru.sellavik.app.ui.screens

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
