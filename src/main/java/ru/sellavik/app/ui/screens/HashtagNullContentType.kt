/*
 * Returns null for every hashtag, so all hashtag rows share one content type.
 */
package ru.sellavik.app.ui.screens

internal object HashtagNullContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
