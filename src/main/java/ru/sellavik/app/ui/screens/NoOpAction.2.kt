/*
 * Callback that does nothing, for places that need an action but have none.
 */
package ru.sellavik.app.ui.screens

internal object NoOpAction : () -> Unit {

    override fun invoke() = Unit
}
