/*
 * Maps a provider name, ignoring case and surrounding spaces, to gemini, deepgram or android.
 */
package com.solvozo.app

object RealtimeSpeechProvider {
    fun sanitize(provider: String): String = when (provider.trim().lowercase()) {
        "gemini" -> "gemini"
        "deepgram" -> "deepgram"
        else -> "android"
    }
}
