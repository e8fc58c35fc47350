/*
 * Click handler that always passes the request's id, not offsetId, to onAuthorClick.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.PersonItem

class AuthorClick(
    private val onAuthorClick: (Long) -> Unit,
    private val req: PersonItem,
) : () -> Unit {

    override operator fun invoke() {
        onAuthorClick(req.id)
    }

}
