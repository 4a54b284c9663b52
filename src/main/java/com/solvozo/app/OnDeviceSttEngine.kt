/*
 * Runs streaming speech recognition on one dedicated daemon thread. start launches a worker that
 * creates a recognizer session and then drains a bounded command channel. The worker feeds each
 * audio chunk to the session and publishes non-blank updates until a Stop command flushes the
 * session. sendAudio queues audio without blocking, stopAndAwaitFinalTranscript queues a Stop and
 * waits for it, and disconnect closes the channel and cancels the worker. Atomic flags make an
 * instance single-use and let concurrent stop callers share one result.
 */
package com.solvozo.app

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

internal class OnDeviceSttEngine(
    private val scope: CoroutineScope,
    private val modelDirectory: File,
    private val sessionFactory: StreamingRecognizerSessionFactory = SherpaNemotronSessionFactory,
    private val queueCapacity: Int = DEFAULT_QUEUE_CAPACITY,
    private val onStarted: () -> Unit,
    private val onTranscript: (String, Boolean, Double?) -> Unit,
    private val onError: (String) -> Unit,
) : TranscriptionEngine {
    /**
     * Audio and Stop share one channel, so a Stop is handled only after every chunk queued before
     * it.
     */
    private sealed interface Command {
        data class Audio(val bytes: ByteArray) : Command
        data class Stop(val completion: CompletableDeferred<Boolean>) : Command
    }

    /**
     * Bounded to queueCapacity, 20 by default, so trySend fails rather than blocking when
     * inference falls behind.
     */
    private val commands = Channel<Command>(queueCapacity)
    /**
     * A single thread keeps every session call serialized.
     */
    private val inferenceDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "solvozo-local-stt").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    private var worker: Job? = null
    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val overloadReported = AtomicBoolean(false)
    /**
     * Holds the completion of the stop in progress, so a second caller waits on it instead of
     * queuing another Stop.
     */
    private val activeStop = AtomicReference<CompletableDeferred<Boolean>?>(null)

    override fun start(language: String, sampleRate: Int, persist: Boolean, source: String, title: String?) {
        check(sampleRate == 16000) { "On-device transcription requires 16 kHz audio" }
        check(started.compareAndSet(false, true)) { "On-device transcription cannot be restarted" }
        check(!closed.get()) { "On-device transcription is closed" }
        // Only en and pl are passed through; any other value, such as de, becomes auto.
        val recognizerLanguage = when (LanguageOptions.sanitize(language)) {
            "en" -> "en"
            "pl" -> "pl"
            else -> "auto"
        }
        worker = scope.launch(inferenceDispatcher) {
            var session: StreamingRecognizerSession? = null
            try {
                session = sessionFactory.create(modelDirectory, recognizerLanguage)
                onStarted()
                // The loop ends at a Stop, or when disconnect closes the channel.
                for (command in commands) when (command) {
                    is Command.Audio -> publish(session.acceptPcm16(command.bytes))
                    is Command.Stop -> {
                        publish(session.finish())
                        command.completion.complete(true)
                        activeStop.compareAndSet(command.completion, null)
                        break
                    }
                }
                // Reached when the loop ended without a Stop, so a waiting stop caller gets false.
                activeStop.getAndSet(null)?.complete(false)
            } catch (error: Throwable) {
                activeStop.getAndSet(null)?.complete(false)
                // After disconnect, closed is already set, so cancellation errors are not
                // reported.
                if (!closed.get()) onError(error.message ?: "On-device transcription failed")
            } finally {
                runCatching { session?.release() }
                closed.set(true)
                commands.close()
                inferenceDispatcher.close()
            }
        }
    }

    override fun sendAudio(bytes: ByteArray) {
        if (closed.get()) return
        // The copy keeps later writes to the caller's buffer out of queued audio.
        val result = commands.trySend(Command.Audio(bytes.copyOf()))
        // A chunk that does not fit is dropped, and only the first overload is reported.
        if (result.isFailure && overloadReported.compareAndSet(false, true)) {
            onError("On-device transcription cannot keep up with live audio. Recording stopped without using the cloud.")
        }
    }

    override suspend fun stopAndAwaitFinalTranscript(): Boolean {
        // Never started means nothing to flush, which counts as success.
        if (!started.get()) return true
        if (closed.get()) return false
        val completion = CompletableDeferred<Boolean>()
        if (!activeStop.compareAndSet(null, completion)) {
            // The prior stop may have cleared itself in the meantime, which gives false.
            val prior = activeStop.get() ?: return false
            return withTimeoutOrNull(STOP_TIMEOUT_MS) { prior.await() } ?: false
        }
        try {
            val queued = try {
                // Suspends while the queue is full, and throws if the channel is closed.
                commands.send(Command.Stop(completion))
                true
            } catch (error: CancellationException) {
                completion.complete(false)
                throw error
            } catch (_: Throwable) {
                completion.complete(false)
                false
            }
            if (!queued) return false
            // A stop that does not finish within 30000 ms yields false.
            return withTimeoutOrNull(STOP_TIMEOUT_MS) { completion.await() } ?: false
        } finally {
            activeStop.compareAndSet(completion, null)
        }
    }

    override fun disconnect() {
        if (closed.compareAndSet(false, true)) {
            commands.close()
            worker?.cancel()
        }
    }

    /**
     * Confidence is always passed as null.
     */
    private fun publish(updates: List<RecognitionUpdate>) {
        updates.forEach { update ->
            val text = update.text.trim()
            if (text.isNotEmpty()) onTranscript(text, update.isFinal, null)
        }
    }

    companion object {
        private const val DEFAULT_QUEUE_CAPACITY = 20
        private const val STOP_TIMEOUT_MS = 30000L
    }
}

/**
 * Converts little-endian signed 16-bit samples to floats in [-1, 1). For example, bytes 0x00, 0x80
 * give -32768 / 32768 = -1.0.
 */
fun pcm16LittleEndianToFloat(bytes: ByteArray): FloatArray {
    require(bytes.size % 2 == 0) { "PCM16 audio must contain complete samples" }
    return FloatArray(bytes.size / 2) { index ->
        val low = bytes[index * 2].toInt() and 0xff
        val high = bytes[index * 2 + 1].toInt()
        // toShort restores the sign of the 16-bit value.
        val sample = ((high shl 8) or low).toShort()
        sample / 32768f
    }
}
