/*
 * Seven stages; TerminalTranscriptionDisconnectPolicy maps each one to a disconnect action.
 */
package com.solvozo.app

enum class SessionStatus {
    IDLE,
    CONNECTING,
    RECORDING,
    STOPPING,
    SUMMARIZING,
    SAVING,
    ERROR,
}
