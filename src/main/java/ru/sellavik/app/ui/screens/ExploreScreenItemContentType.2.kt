/*
 * Maps a list index to the content type computed for that element.
 */
package ru.sellavik.app.ui.screens

class ExploreScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<@JvmSuppressWildcards Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
