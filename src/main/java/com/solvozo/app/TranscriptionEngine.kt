/*
 * Declares a transcription backend that starts a session, takes raw audio bytes, and then either
 * stops and awaits the final transcript or disconnects.
 */
package com.solvozo.app

interface TranscriptionEngine {
    fun start(
        language: String,
        sampleRate: Int = 16_000,
        persist: Boolean = true,
        source: String = "android",
        title: String? = null,
    )

    fun sendAudio(bytes: ByteArray)
    suspend fun stopAndAwaitFinalTranscript(): Boolean
    fun disconnect()
}
