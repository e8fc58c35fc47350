/*
 * Content-type function for list items that ignores its argument and always returns null.
 */
package ru.sellavik.app.ui.screens

/** Тип содержимого элементов списка по умолчанию: всегда null. */
object ThreadItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
