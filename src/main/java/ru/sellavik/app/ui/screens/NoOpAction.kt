/*
 * Function object for () -> Unit that does nothing when invoked.
 */
package ru.sellavik.app.ui.screens

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
