/*
 * Turns an item key function into an index one: key(items[index]); bad indexes throw.
 */
package ru.sellavik.app.ui.screens

public class ExploreScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
