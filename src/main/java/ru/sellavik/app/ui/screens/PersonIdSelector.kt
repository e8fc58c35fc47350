/*
 * Gives a person's id, for use as a lazy-list item key.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.PersonItem

internal object PersonIdSelector: (PersonItem) -> Long {
    override fun invoke(person: PersonItem): Long = person.id
}
