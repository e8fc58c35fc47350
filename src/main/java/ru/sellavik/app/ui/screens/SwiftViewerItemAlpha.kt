/*
 * Yields 1 for indices up to the current item and 0.25 for later ones, reading the state on each
 * call.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SwiftViewerItemAlpha(
    private val idx: Int,
    private val itemIdx: MutableIntState,
) : () -> Float {
    override fun invoke(): Float = if (idx <= itemIdx.intValue) 1f else 0.25f

}
