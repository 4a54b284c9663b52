/*
 * Handles provider events only while the session is CONNECTING or RECORDING. An auto-stop then
 * calls finalize with the trimmed message, or with the default text if the message is blank.
 */
package com.solvozo.app

object RealtimeProviderEventPolicy {
    private const val DEFAULT_AUTO_STOP_MESSAGE =
        "Transcription provider stopped the session. Saving captured speech..."

    fun shouldSurfaceWarning(status: SessionStatus): Boolean {
        return status == SessionStatus.CONNECTING || status == SessionStatus.RECORDING
    }

    fun handleAutoStop(
        status: SessionStatus,
        message: String,
        finalize: (String) -> Unit
    ): Boolean {
        if (!shouldSurfaceWarning(status)) {
            return false
        }

        finalize(message.trim().ifBlank { DEFAULT_AUTO_STOP_MESSAGE })
        return true
    }
}
