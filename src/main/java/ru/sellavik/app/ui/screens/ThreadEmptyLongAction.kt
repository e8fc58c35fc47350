/*
 * A long-press handler that ignores the post id and does nothing.
 */
package ru.sellavik.app.ui.screens

internal object ThreadEmptyLongAction : (Long) -> Unit {
    override fun invoke(id: Long) {}
}
