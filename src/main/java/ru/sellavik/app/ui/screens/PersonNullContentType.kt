/*
 * Returns null for every person, so all person rows share one content type.
 */
package ru.sellavik.app.ui.screens

internal object PersonNullContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
