/*
 * Adapts an AudioRecord to AudioInput by forwarding each call. isRecording compares the recording
 * state, and read fills the buffer from offset zero up to its full length.
 */
package com.solvozo.app

import android.media.AudioRecord

internal class AndroidAudioInput(
    private val audioRecord: AudioRecord,
) : AudioInput {
    override fun isRecording(): Boolean =
        audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING

    override fun startRecording() = audioRecord.startRecording()

    override fun read(buffer: ByteArray): Int = audioRecord.read(buffer, 0, buffer.size)

    override fun stop() = audioRecord.stop()

    override fun release() = audioRecord.release()
}
