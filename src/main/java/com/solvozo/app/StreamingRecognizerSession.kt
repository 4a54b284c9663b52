/*
 * Callers feed PCM16 bytes, call finish once, then call release.
 */
package com.solvozo.app

interface StreamingRecognizerSession {
    fun acceptPcm16(bytes: ByteArray): List<RecognitionUpdate>
    fun finish(): List<RecognitionUpdate>
    fun release()
}
