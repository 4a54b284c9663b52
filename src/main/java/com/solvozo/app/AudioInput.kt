/*
 * Recording source driven by AudioCaptureLoop: started, read into buffers, stopped, then released.
 */
package com.solvozo.app

interface AudioInput {
    fun startRecording()
    fun isRecording(): Boolean
    fun read(buffer: ByteArray): Int
    fun stop()
    fun release()
}
