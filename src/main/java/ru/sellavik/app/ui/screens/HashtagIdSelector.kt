/*
 * Gives a hashtag's id, for use as a lazy-list item key.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.HashtagItem

internal object HashtagIdSelector: (HashtagItem) -> Long {
    override fun invoke(tag: HashtagItem): Long = tag.id
}
