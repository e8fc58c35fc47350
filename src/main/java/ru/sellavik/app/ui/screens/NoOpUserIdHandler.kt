/*
 * Function object for (Long) -> Unit that ignores the user id.
 */
package ru.sellavik.app.ui.screens

private object NoOpUserIdHandler : (Long) -> Unit {
    override fun invoke(userId: Long) = Unit
}
