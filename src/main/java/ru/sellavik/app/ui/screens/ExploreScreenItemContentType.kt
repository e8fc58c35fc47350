/*
 * Returns contentType(items[index]); an index outside the list throws before contentType runs.
 */
package ru.sellavik.app.ui.screens

public class ExploreScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
