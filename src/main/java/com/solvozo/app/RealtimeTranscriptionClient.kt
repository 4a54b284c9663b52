/*
 * Streams audio to a Socket.IO speech backend and turns its events into the caller's callbacks.
 * start checks the connection gate and passes a sanitized request to connect. connect builds a
 * fresh socket, sends "flux:start" once the transport connects, and wires each server event to a
 * callback. All handlers share one connection gate, which decides whether connecting, sending
 * audio or an auth retry is still allowed. Stop, error and disconnect events signal the stop
 * coordinator, so stopAndAwaitFinalTranscript can wait on it, and one unauthorized connect error
 * triggers a session refresh and a reconnect.
 */
package com.solvozo.app

import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class RealtimeTranscriptionClient(
    private val baseUrl: String,
    private val initialToken: String,
    private val userId: String,
    private val sessionCoordinator: AuthSessionCoordinator,
    private val scope: CoroutineScope,
    private val onStarted: () -> Unit,
    private val onProviderResolved: (String) -> Unit,
    private val onTranscript: (String, Boolean, Double?) -> Unit,
    private val onSessionWarning: (String) -> Unit,
    private val onAutoStopped: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onDisconnected: () -> Unit
) : TranscriptionEngine {
    /**
     * Replaced on every connect, including the reconnect after a token refresh; sendAudio and the
     * stop path use whichever socket is current.
     */
    private var socket: Socket? = null
    private val stopCoordinator = RealtimeStopCoordinator()
    private val connectionGate = RealtimeConnectionGate()
    /**
     * Keeps onDisconnected to one call per client, even when both "flux:disconnected" and a
     * transport disconnect arrive.
     */
    private val disconnectedNotified = AtomicBoolean(false)
    /**
     * Keeps onAutoStopped to one call per client, even if the event repeats across a reconnect.
     */
    private val autoStoppedNotified = AtomicBoolean(false)
    /**
     * Written in connect, which may run on the refresh coroutine, and read on socket callback
     * threads, so it is volatile.
     */
    @Volatile private var activeToken: String = initialToken

    override fun start(
        language: String,
        sampleRate: Int,
        persist: Boolean,
        source: String,
        title: String?
    ) {
        // Throws IllegalStateException once disconnect or stop has closed the gate.
        check(connectionGate.canConnect) { "A closed transcription client cannot be restarted" }
        connect(
            initialToken,
            StartRequest(LanguageOptions.sanitize(language), sampleRate, persist, source, title)
        )
    }

    private fun connect(token: String, request: StartRequest) {
        // Returns without effect if the client was closed while a token refresh was running.
        if (!connectionGate.canConnect) return
        activeToken = token

        // forceNew gives each connect its own manager, so closing the previous socket cannot tear
        // down the new one; automatic reconnection is capped at five attempts over websocket only.
        val options = IO.Options.builder()
            .setAuth(mapOf("token" to token))
            .setForceNew(true)
            .setReconnection(true)
            .setReconnectionAttempts(MAX_RECONNECTION_ATTEMPTS)
            .setTransports(arrayOf("websocket"))
            .build()

        val currentSocket = IO.socket(URI.create("${baseUrl.trimEnd('/')}/flux-speech"), options)
        socket = currentSocket

        currentSocket.on(Socket.EVENT_CONNECT) {
            // If the gate refuses the connected mark, for example after close, the socket is shut
            // instead of starting a session.
            if (!connectionGate.markTransportConnected()) {
                closeSocket(currentSocket)
                return@on
            }
            currentSocket.emit(
                "flux:start",
                JSONObject()
                    .put("language", request.language)
                    .put("sampleRate", request.sampleRate)
                    .put("model", "nova-3")
                    .put("smartFormat", true)
                    .put("punctuate", true)
                    .put("interimResults", true)
                    .put("persist", request.persist)
                    .put("source", request.source)
                    .put("title", request.title ?: JSONObject.NULL)
            )
        }

        currentSocket.on("flux:started") { args ->
            if (connectionGate.markBackendStarted()) {
                val payload = args.firstOrNull() as? JSONObject
                // A missing payload or provider field becomes an empty string before sanitizing.
                onProviderResolved(RealtimeSpeechProvider.sanitize(payload?.optString("provider").orEmpty()))
                onStarted()
            }
        }

        currentSocket.on("flux:transcript") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val transcript = payload.optString("transcript").trim()
            // Whitespace-only transcripts never reach onTranscript.
            if (transcript.isBlank()) return@on
            onTranscript(transcript, payload.optBoolean("isFinal"), payload.optDoubleOrNull("confidence"))
        }

        currentSocket.on("flux:stopped") {
            stopCoordinator.signalTerminalEvent()
        }

        currentSocket.on("flux:session_warning") { args ->
            onSessionWarning(readSocketMessage(args, "Transcription session is nearing its limit"))
        }

        currentSocket.on("flux:auto_stopped") { args ->
            stopCoordinator.signalTerminalEvent()
            if (autoStoppedNotified.compareAndSet(false, true)) {
                onAutoStopped(readSocketMessage(args, "Transcription session was automatically stopped"))
            }
        }

        currentSocket.on("flux:error") { args ->
            stopCoordinator.signalTerminalEvent()
            onError(readSocketMessage(args, "Transcription error"))
        }

        currentSocket.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val message = readSocketMessage(args, "Could not connect to transcription backend")
            // Only the first unauthorized error admitted by beginAuthRetry refreshes; other
            // connect errors are left to the socket's own reconnection attempts.
            if (AuthFailureDetector.isUnauthorized(message) && connectionGate.beginAuthRetry()) {
                // Captured before launching, so the refresh names the token this socket was
                // rejected with even if activeToken changes meanwhile.
                val rejectedToken = activeToken
                // Refresh the rejected session once and reconnect with the new access token.
                scope.launch {
                    runCatching {
                        sessionCoordinator.refreshAfterRejection(rejectedToken, userId)
                    }.onSuccess { refreshed ->
                        closeSocket(currentSocket)
                        if (connectionGate.canConnect) {
                            connect(refreshed.accessToken, request)
                        }
                    }.onFailure { error ->
                        stopCoordinator.signalTerminalEvent()
                        // After the client is closed the failure still unblocks a waiting stop but
                        // is not reported.
                        if (connectionGate.canConnect) {
                            onError(error.message ?: "Session refresh failed")
                        }
                    }
                }
            }
        }

        currentSocket.io().on(Manager.EVENT_RECONNECT_FAILED) {
            // Ignored once closed, since closing the socket can end its manager's attempts.
            if (!connectionGate.canConnect) return@on
            stopCoordinator.signalTerminalEvent()
            onError("Could not reconnect to transcription backend")
        }

        currentSocket.on("flux:disconnected") {
            signalDisconnected()
        }

        currentSocket.on(Socket.EVENT_DISCONNECT) { args ->
            val reason = args.firstOrNull()?.toString()
            if (connectionGate.markTransportDisconnected(reason)) {
                signalDisconnected()
            }
        }

        currentSocket.connect()
    }

    override fun sendAudio(bytes: ByteArray) {
        if (connectionGate.canSendAudio) socket?.emit("flux:audio", bytes)
    }

    override suspend fun stopAndAwaitFinalTranscript(): Boolean {
        // Closing the gate first stops audio sends and prevents a refresh from opening a new
        // socket during the stop.
        connectionGate.close()
        // A client that never connected has nothing to wait for and reports true.
        val currentSocket = socket ?: return true
        return try {
            stopCoordinator.emitStopAndAwaitTerminal {
                currentSocket.emit("flux:stop")
            }
        } finally {
            // The socket is always torn down once the stop request has finished, successfully or not.
            disconnect()
        }
    }

    override fun disconnect() {
        connectionGate.close()
        socket?.also(::closeSocket)
        socket = null
    }

    private fun closeSocket(activeSocket: Socket) {
        // Handlers are removed before disconnecting so the resulting disconnect event cannot run
        // signalDisconnected or the reconnect-failure handler.
        activeSocket.io().off()
        activeSocket.off()
        activeSocket.disconnect()
        activeSocket.close()
    }

    private fun signalDisconnected() {
        stopCoordinator.signalTerminalEvent()
        if (disconnectedNotified.compareAndSet(false, true)) {
            onDisconnected()
        }
    }

    private fun readSocketMessage(args: Array<out Any?>, fallback: String): String {
        val message = when (val value = args.firstOrNull()) {
            is JSONObject -> value.optString("message", fallback)
            is Throwable -> value.message ?: fallback
            null -> fallback
            else -> value.toString()
        }
        // A 600-character message is cut to 512 characters, and a whitespace-only message becomes
        // the fallback.
        return message.trim().take(MAX_STATUS_MESSAGE_LENGTH).ifBlank { fallback }
    }

    /**
     * Kept by connect so a reconnect after a token refresh resends the same flux:start fields.
     */
    private data class StartRequest(
        val language: String,
        val sampleRate: Int,
        val persist: Boolean,
        val source: String,
        val title: String?
    )

    companion object {
        private const val MAX_RECONNECTION_ATTEMPTS = 5
        private const val MAX_STATUS_MESSAGE_LENGTH = 512
    }
}

/**
 * Yields null for an absent key, a JSON null or a non-numeric value instead of throwing, e.g.
 * "confidence": "high" gives null.
 */
private fun JSONObject.optDoubleOrNull(name: String): Double? =
    if (!has(name) || isNull(name)) null else runCatching { getDouble(name) }.getOrNull()
