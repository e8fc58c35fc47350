/*
 * Keys a request as "req_" plus its offsetId, falling back to id.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.PersonItem

object RequestKey : (PersonItem) -> String {

    override operator fun invoke(request: PersonItem): String =
        "req_" + (request.offsetId ?: request.id)

}
