/*
 * Tap handler on a voice waveform that turns the tap position into a fraction of the wave's width
 * and seeks the shared player there.
 */
package ru.sellavik.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

internal class VoiceWaveSeekAction(
    private val controller: VoicePlayerController,
    private val audioUrl: String,
    private val waveWidthPx: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // For example, a tap at 50 px on a 200 px wave gives 0.25.
        val ratio = offset.x / waveWidthPx.floatValue
        controller.seekRatio(audioUrl, ratio)
    }
}
