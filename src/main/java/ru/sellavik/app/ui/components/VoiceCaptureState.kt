/*
 * The three states of voice capture: idle, recording and preview.
 */
package ru.sellavik.app.ui.components

enum class VoiceCaptureState {
    IDLE,
    RECORDING,
    PREVIEW,
}
