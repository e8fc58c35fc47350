/*
 * Keys a request as "req_" plus its offsetId, falling back to id.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.PersonItem

object RequestKey : Function1<PersonItem, String> {

    override operator fun invoke(it: PersonItem): String =
        "req_" + (it.offsetId ?: it.id)

}
