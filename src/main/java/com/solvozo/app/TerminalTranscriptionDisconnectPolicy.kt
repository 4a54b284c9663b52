/*
 * A disconnect while connecting or recording finalizes the captured transcript, and every other
 * status ignores it. The when has no else branch, so a new status will not compile until it is
 * given an action.
 */
package com.solvozo.app

object TerminalTranscriptionDisconnectPolicy {
    fun actionFor(status: SessionStatus): TerminalDisconnectAction = when (status) {
        SessionStatus.CONNECTING,
        SessionStatus.RECORDING,
        -> TerminalDisconnectAction.FINALIZE_CAPTURED_TRANSCRIPT
        SessionStatus.IDLE,
        SessionStatus.STOPPING,
        SessionStatus.SUMMARIZING,
        SessionStatus.SAVING,
        SessionStatus.ERROR,
        -> TerminalDisconnectAction.IGNORE
    }

    /**
     * Returns true only when finalize was called, and passes it the fixed finalizing message.
     */
    fun handle(status: SessionStatus, finalize: (String) -> Unit): Boolean =
        if (actionFor(status) == TerminalDisconnectAction.FINALIZE_CAPTURED_TRANSCRIPT) {
            finalize(FINALIZING_MESSAGE)
            true
        } else {
            false
        }

    private const val FINALIZING_MESSAGE = "Transcription service ended. Saving captured speech..."
}
