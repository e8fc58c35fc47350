/*
 * Content-type function that returns null for every item, whatever the item is.
 */
package ru.sellavik.app.ui.screens

internal object NullContentType : (Any?) -> String? {

    override fun invoke(item: Any?): String? = null
}
