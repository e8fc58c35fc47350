/*
 * Being an object, one shared instance serves every list, and it ignores its argument.
 */
package ru.sellavik.app.ui.screens

// Default contentType for items(): every item gets a null content type.
object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
