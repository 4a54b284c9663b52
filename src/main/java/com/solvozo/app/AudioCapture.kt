/*
 * Opens the microphone as 16 kHz mono 16-bit PCM and hands the recorder to AudioCaptureLoop, which
 * runs in the given scope. start checks permission, buffer size and recorder initialization first,
 * and reports each failure through onError and returns without starting. stop and isRunning
 * forward to that same loop.
 */
package com.solvozo.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

class AudioCapture(private val context: Context) {
    private val captureLoop = AudioCaptureLoop()

    @SuppressLint("MissingPermission")
    fun start(
        scope: CoroutineScope,
        onStarted: () -> Unit,
        onLevel: (AudioLevel) -> Unit = {},
        audioProcessor: (ByteArray) -> ByteArray = AudioLevelMeter::boostQuietSpeech,
        onChunk: (ByteArray) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The permission is checked up front, so a missing grant reaches onError before any
        // recorder is built.
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            onError(IllegalStateException("Microphone permission is required"))
            return
        }

        val minimum = AudioRecord.getMinBufferSize(
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code when the format is unsupported or the
        // hardware cannot be queried.
        if (minimum <= 0) {
            onError(IllegalStateException("Could not determine a safe microphone buffer size"))
            return
        }
        // 3_200 bytes is 100 ms of audio at 16_000 samples/s × 2 bytes per sample; a larger device
        // minimum wins.
        val bufferSize = maxOf(minimum, 3_200)

        runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            )
        }.fold(
            onSuccess = { record ->
                if (record.state != AudioRecord.STATE_INITIALIZED) {
                    /**
                     * The recorder is released before reporting, so the native recorder it holds
                     * is not leaked.
                     */
                    record.release()
                    onError(IllegalStateException("Could not initialize microphone"))
                    /**
                     * This is a non-local return from start, allowed because fold is inline, so
                     * the capture loop is never started.
                     */
                    return
                }
                captureLoop.start(
                    scope = scope,
                    input = AndroidAudioInput(record),
                    bufferSize = bufferSize,
                    audioProcessor = audioProcessor,
                    onStarted = onStarted,
                    onLevel = onLevel,
                    onChunk = onChunk,
                    onError = onError
                )
            },
            onFailure = { failure -> onError(failure) }
        )
    }

    fun stop() {
        captureLoop.stop()
    }

    fun isRunning(): Boolean = captureLoop.isRunning()
}
