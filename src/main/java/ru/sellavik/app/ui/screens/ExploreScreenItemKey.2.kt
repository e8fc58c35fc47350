/*
 * Maps a list index to the key computed for that element.
 */
package ru.sellavik.app.ui.screens

class ExploreScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<@JvmSuppressWildcards Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
