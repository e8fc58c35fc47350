/*
 * Records a voice clip from the microphone into an AAC/MPEG-4 file in the app cache and exposes
 * Compose state for live level bars, elapsed seconds and a preview waveform. startRecording moves
 * from IDLE to RECORDING and launches a coroutine that polls the mic amplitude every 80 ms.
 * stopToPreview, or reaching 120 s, moves to PREVIEW with bars built from the collected samples.
 * cancel, clearAfterUpload and release delete the files and return to IDLE. All stopping goes
 * through stopInternal, which cancels the meter and stops and releases the recorder.
 */
package ru.sellavik.app.ui.components

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VoiceRecorderController(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * Non-null only between a successful start() and stopInternal; the meter loop reads it on
     * every tick.
     */
    private var recorder: MediaRecorder? = null

    private var currentFile: File? = null
    private var meterJob: Job? = null

    /**
     * Every level the meter produced during the current recording, used to build previewBars;
     * cleared on start and reset.
     */
    private val recordedSamples = mutableListOf<Float>()

    var state: VoiceCaptureState by mutableStateOf(VoiceCaptureState.IDLE)
        private set

    var elapsedSec: Long by mutableLongStateOf(0L)
        private set

    /**
     * Rolling window that always holds 24 levels: each tick drops the oldest and appends the
     * newest.
     */
    var liveLevels: List<Float> by mutableStateOf(List(24) { 0.16f })
        private set

    var previewFile: File? by mutableStateOf(null)
        private set

    var previewBars: List<Float> by mutableStateOf(List(28) { 0.3f })
        private set

    fun startRecording(onError: (String) -> Unit) {
        // Starts only from IDLE, so calling it while recording or previewing does nothing.
        if (state != VoiceCaptureState.IDLE) return
        val file = File(context.cacheDir, "sellavik_voice_${System.currentTimeMillis()}.m4a")
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setAudioEncodingBitRate(96_000)
            mediaRecorder.setAudioSamplingRate(44_100)
            // The 120000 ms cap matches the 120 s check in the meter loop, so both end at the same
            // limit.
            mediaRecorder.setMaxDuration(120_000)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            // These fields are assigned only after start() succeeds, so when prepare or start
            // throws, the catch only has to clean up the local recorder and file.
            recorder = mediaRecorder
            currentFile = file
            elapsedSec = 0L
            recordedSamples.clear()
            liveLevels = List(24) { 0.16f }
            state = VoiceCaptureState.RECORDING

            val start = System.currentTimeMillis()
            meterJob?.cancel()
            // Samples the microphone level every 80 ms until stopped or the 120 s limit is hit
            meterJob = scope.launch {
                while (isActive && state == VoiceCaptureState.RECORDING) {
                    val amplitude = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
                    // Example: an amplitude of 9000 gives 0.5, silence is raised to the 0.14
                    // floor, and 36000 is capped at 1.
                    val level = (amplitude / 18_000f).coerceIn(0.14f, 1f)
                    liveLevels = (liveLevels.drop(1) + level)
                    recordedSamples.add(level)
                    // Time comes from the wall clock rather than the tick count, because each loop
                    // takes 80 ms plus its own work.
                    elapsedSec = ((System.currentTimeMillis() - start) / 1000L).coerceAtLeast(0)
                    if (elapsedSec >= 120L) {
                        // stopToPreview cancels this very job; the break also ends the loop at
                        // once.
                        stopToPreview()
                        break
                    }
                    delay(80)
                }
            }
        } catch (error: Exception) {
            runCatching { mediaRecorder.release() }
            runCatching { file.delete() }
            recorder = null
            currentFile = null
            state = VoiceCaptureState.IDLE
            onError("Не удалось запустить микрофон: ${error.message ?: "ошибка"}")
        }
    }

    fun stopToPreview() {
        val file = stopInternal()
        // A missing file or one under 512 bytes counts as no usable recording, so it is deleted
        // and the controller goes back to IDLE.
        if (file == null || !file.exists() || file.length() < 512L) {
            runCatching { file?.delete() }
            reset()
            return
        }
        previewFile = file
        previewBars = downsampleBars(recordedSamples, 28)
        state = VoiceCaptureState.PREVIEW
    }

    /**
     * In RECORDING this stops the recorder and returns the file without entering PREVIEW. In
     * PREVIEW it returns the file that was already stopped.
     */
    fun stopAndGetFile(): File? {
        return when (state) {
            VoiceCaptureState.RECORDING -> {
                val file = stopInternal()
                if (file == null || !file.exists() || file.length() < 512L) {
                    runCatching { file?.delete() }
                    reset()
                    null
                } else {
                    file
                }
            }
            VoiceCaptureState.PREVIEW -> previewFile
            VoiceCaptureState.IDLE -> null
        }
    }

    fun clearAfterUpload() {
        runCatching { previewFile?.delete() }
        // After stopAndGetFile from RECORDING only currentFile is set. In PREVIEW both point to
        // the same file, and the second delete is absorbed by runCatching.
        runCatching { currentFile?.delete() }
        reset()
    }

    fun cancel() {
        val file = stopInternal()
        runCatching { file?.delete() }
        runCatching { previewFile?.delete() }
        reset()
    }

    private fun stopInternal(): File? {
        meterJob?.cancel()
        meterJob = null
        val activeRecorder = recorder
        // Nulling the recorder before stopping it makes the meter's next read fall back to 0.
        // stop() can throw when too little was recorded, hence runCatching.
        recorder = null
        if (activeRecorder != null) {
            runCatching { activeRecorder.stop() }
            runCatching { activeRecorder.release() }
        }
        return currentFile
    }

    /**
     * Deletes no files; every caller deletes first.
     */
    private fun reset() {
        currentFile = null
        previewFile = null
        elapsedSec = 0L
        liveLevels = List(24) { 0.16f }
        previewBars = List(28) { 0.3f }
        recordedSamples.clear()
        state = VoiceCaptureState.IDLE
    }

    fun release() {
        cancel()
    }
}

/**
 * Averages the samples into count bars for the preview; with fewer samples than bars each sample
 * fills several bars, and no samples give flat bars.
 */
internal fun downsampleBars(samples: List<Float>, count: Int): List<Float> {
    if (samples.isEmpty()) return List(count) { 0.3f }
    return List(count) { bar ->
        val from = bar * samples.size / count
        val to = maxOf(from + 1, (bar + 1) * samples.size / count)
        samples.subList(from, minOf(to, samples.size)).average().toFloat()
    }
}
