/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package ru.sellavik.app.ui.screens

private object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
