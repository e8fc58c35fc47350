/*
 * Function object for () -> Unit that does nothing when invoked.
 */
package ru.sellavik.app.ui.screens

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
