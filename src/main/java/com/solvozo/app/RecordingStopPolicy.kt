package com.solvozo.app

/**
 * STOPPING, SUMMARIZING, SAVING and IDLE are excluded, so a session that is already finalizing
 * cannot begin again.
 */
internal object RecordingStopPolicy {
    /** Only connecting, recording or failed sessions can begin finalization. */
    fun canBeginFinalization(status: SessionStatus): Boolean =
        status == SessionStatus.CONNECTING ||
            status == SessionStatus.RECORDING ||
            status == SessionStatus.ERROR
}
