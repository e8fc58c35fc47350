/*
 * Turns a content-type function into an index lookup; out-of-range i throws.
 */
package ru.sellavik.app.ui.screens

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    override operator fun invoke(i: Int): Any? =
        contentType(items[i])

}
