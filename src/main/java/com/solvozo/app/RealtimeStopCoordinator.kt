/*
 * Runs a stop callback, then waits up to the timeout (4 seconds by default) for a terminal event.
 */
package com.solvozo.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class RealtimeStopCoordinator(
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS
) {
    companion object {
        private const val DEFAULT_TIMEOUT_MS = 4_000L
    }

    /**
     * This completes only once and stays completed. A signal that arrives before the wait is still
     * seen, and later waits return true at once.
     */
    private val terminalEvent = CompletableDeferred<Unit>()

    /**
     * @return true when a terminal event was signalled before the timeout.
     */
    suspend fun emitStopAndAwaitTerminal(emitStop: () -> Unit): Boolean {
        emitStop()
        return withTimeoutOrNull(timeoutMs) {
            terminalEvent.await()
            true
        } ?: false
    }

    fun signalTerminalEvent() {
        terminalEvent.complete(Unit)
    }
}
