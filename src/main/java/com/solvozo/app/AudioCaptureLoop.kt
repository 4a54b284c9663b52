/*
 * Runs at most one microphone capture at a time on a lazily started coroutine, reading fixed-size
 * buffers from an AudioInput, reporting a level per chunk and passing each processed chunk on. The
 * running flag, recordJob and activeInput are shared by start, stop and the job's completion
 * handler, and are guarded by one lock. The job is registered before its body may run, so a fast
 * failure still clears the right state.
 */
package com.solvozo.app

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AudioCaptureLoop(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val running = AtomicBoolean(false)
    private val lock = Any()
    private var recordJob: Job? = null
    private var activeInput: AudioInput? = null

    fun isRunning(): Boolean = running.get()

    fun start(
        scope: CoroutineScope,
        input: AudioInput,
        bufferSize: Int,
        audioProcessor: (ByteArray) -> ByteArray = AudioLevelMeter::boostQuietSpeech,
        onStarted: () -> Unit,
        onLevel: (AudioLevel) -> Unit,
        onChunk: (ByteArray) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // A second start while one is running releases the new input and reports an error; the
        // active capture is kept.
        if (!running.compareAndSet(false, true)) {
            input.release()
            onError(IllegalStateException("Microphone capture is already running"))
            return
        }
        // LAZY start means the completion handler and the recordJob assignment below are in place
        // before the body can run or finish.
        val job = scope.launch(dispatcher, start = CoroutineStart.LAZY) {
            try {
                input.startRecording()
                // A failed check throws IllegalStateException, which the generic catch reports
                // through onError.
                check(input.isRecording()) { "Microphone did not enter the recording state" }
                onStarted()
                val buffer = ByteArray(bufferSize)
                while (isActive && running.get()) {
                    val read = input.read(buffer)
                    when {
                        // The chunk is copied because buffer is reused on the next read. The level
                        // is measured on the raw chunk, before audioProcessor runs.
                        read > 0 && read <= bufferSize -> {
                            val chunk = buffer.copyOf(read)
                            onLevel(AudioLevelMeter.calculateLevel(chunk))
                            onChunk(audioProcessor(chunk))
                        }

                        // A zero read loops again, while negative or oversized counts end capture
                        // with an error.
                        read == 0 -> Unit
                        else -> error("Microphone read failed with code $read")
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is propagated, not reported as an error
                throw e
            } catch (e: Throwable) {
                onError(e)
            } finally {
                // runCatching keeps a failing stop from hiding the original error or cancellation.
                runCatching { input.stop() }
            }
        }
        job.invokeOnCompletion {
            runCatching { input.release() }
            synchronized(lock) {
                // The identity check stops an old job that completes after stop() and a new
                // start() from clearing the newer capture's state.
                if (recordJob === job) {
                    recordJob = null
                    activeInput = null
                    running.set(false)
                }
            }
        }
        synchronized(lock) {
            recordJob = job
            activeInput = input
        }
        job.start()
    }

    fun stop() {
        val job: Job?
        val input: AudioInput?
        synchronized(lock) {
            job = recordJob
            input = activeInput
            recordJob = null
            activeInput = null
            running.set(false)
        }
        // State is cleared first so a new start can proceed at once, and the loop also exits
        // because running is false. The completion handler then releases the input.
        runCatching { input?.stop() }
        job?.cancel()
    }
}
