/*
 * Turns an item key function into an index lookup over items.
 */
package ru.sellavik.app.ui.screens

class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    override operator fun invoke(i: Int): Any? =
        key(items[i])

}
