/*
 * A stand-in for the device's microphone under Robolectric: a started recording holds some sound
 * in its output file, as a real MediaRecorder's would. Tests that record voice install it with
 * @Config(shadows = [RecordingMicrophone::class]).
 */
package ru.sellavik.stub

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class RecordingMicrophone : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes(ByteArray(2048) { 7 })
    }
}
