/*
 * Tracks with atomic flags whether a realtime connection may connect, retry auth and send audio.
 * After close, connecting is refused for good. Readiness is cleared on every transport connect or
 * disconnect and set only by a backend started signal, so audio waits for that signal after each
 * reconnect.
 */
package com.solvozo.app

import java.util.concurrent.atomic.AtomicBoolean

class RealtimeConnectionGate {
    companion object {
        private const val CLIENT_DISCONNECT = "io client disconnect"
        private const val SERVER_DISCONNECT = "io server disconnect"
    }

    private val closing = AtomicBoolean(false)
    private val authRetryInFlight = AtomicBoolean(false)
    private val backendReady = AtomicBoolean(false)
    private val startedNotified = AtomicBoolean(false)

    val canConnect: Boolean
        get() = !closing.get()

    val canSendAudio: Boolean
        get() = canConnect && backendReady.get()

    /**
     * Only one auth retry can be in flight at a time; markBackendStarted releases it.
     */
    fun beginAuthRetry(): Boolean = canConnect && authRetryInFlight.compareAndSet(false, true)

    /**
     * Returns true only the first time a backend started signal is accepted by this gate.
     */
    fun markBackendStarted(): Boolean {
        if (!canConnect) {
            return false
        }
        authRetryInFlight.set(false)
        backendReady.set(true)
        return startedNotified.compareAndSet(false, true)
    }

    fun markTransportConnected(): Boolean {
        backendReady.set(false)
        return canConnect
    }

    fun markTransportDisconnected(reason: String?): Boolean {
        backendReady.set(false)
        // A null reason or any other reason returns false while the gate is open.
        return !canConnect || reason == SERVER_DISCONNECT || reason == CLIENT_DISCONNECT
    }

    fun close() {
        closing.set(true)
        backendReady.set(false)
    }
}
