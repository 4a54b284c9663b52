// Stand-in for sherpa-onnx's Java/Kotlin API (com.k2fsa.sherpa.onnx), which no registry here serves.
// Written from the app's calls alone (SherpaNemotronSession.kt), with only the members it calls. It loads no
// model and does no real speech recognition: the text is computed from the samples it receives. Each 10 ms
// frame counts as voiced when its RMS level reaches VOICE_RMS; every run of voiced frames becomes one
// "[voice 1.23s]" token, and an endpoint comes after ENDPOINT_SILENCE_SECONDS of silence following speech.
package com.k2fsa.sherpa.onnx

import java.util.Locale
import kotlin.math.sqrt

data class FeatureConfig(
    val sampleRate: Int = 16_000,
    val featureDim: Int = 80,
    val dither: Float = 0f,
)

data class OnlineTransducerModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val joiner: String = "",
)

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
)

data class OnlineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val decodingMethod: String = "greedy_search",
    val maxActivePaths: Int = 4,
    val enableEndpoint: Boolean = true,
)

class OnlineRecognizerResult(val text: String)

class OnlineStream internal constructor(defaultSampleRate: Int) {
    private val options = mutableMapOf<String, String>()
    private var pending = FloatArray(0)
    internal var sampleRate = defaultSampleRate
        private set
    internal var finished = false
        private set

    /** Finished voiced segments of the current utterance, in frames. */
    internal val segments = mutableListOf<Int>()
    internal var voicedFrames = 0
    internal var trailingSilenceFrames = 0

    fun setOption(key: String, value: String) {
        options[key] = value
    }

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        check(!finished) { "Input already finished" }
        this.sampleRate = sampleRate
        pending += samples
    }

    fun inputFinished() {
        finished = true
    }

    fun release() {
        pending = FloatArray(0)
        segments.clear()
    }

    internal fun frameSamples(): Int = (sampleRate / 100).coerceAtLeast(1)

    /** A whole frame waits, or after inputFinished any remaining samples. */
    internal fun hasFrame(): Boolean =
        pending.size >= frameSamples() || (finished && pending.isNotEmpty())

    internal fun takeFrame(): FloatArray {
        val count = minOf(frameSamples(), pending.size)
        return pending.copyOfRange(0, count).also { pending = pending.copyOfRange(count, pending.size) }
    }
}

class OnlineRecognizer(val config: OnlineRecognizerConfig) {
    fun createStream(): OnlineStream = OnlineStream(config.featConfig.sampleRate)

    fun isReady(stream: OnlineStream): Boolean = stream.hasFrame()

    fun decode(stream: OnlineStream) {
        if (!stream.hasFrame()) return
        val frame = stream.takeFrame()
        val rms = sqrt(frame.fold(0.0) { sum, sample -> sum + sample * sample } / frame.size)
        if (rms >= VOICE_RMS) {
            stream.voicedFrames += 1
            stream.trailingSilenceFrames = 0
        } else {
            if (stream.voicedFrames > 0) {
                stream.segments += stream.voicedFrames
                stream.voicedFrames = 0
            }
            stream.trailingSilenceFrames += 1
        }
    }

    fun getResult(stream: OnlineStream): OnlineRecognizerResult {
        val frames = if (stream.voicedFrames > 0) stream.segments + stream.voicedFrames else stream.segments
        val secondsPerFrame = stream.frameSamples().toDouble() / stream.sampleRate
        return OnlineRecognizerResult(
            frames.joinToString(" ") { "[voice %.2fs]".format(Locale.ROOT, it * secondsPerFrame) },
        )
    }

    fun isEndpoint(stream: OnlineStream): Boolean =
        config.enableEndpoint && stream.segments.isNotEmpty() && stream.voicedFrames == 0 &&
            stream.trailingSilenceFrames * stream.frameSamples() >= ENDPOINT_SILENCE_SECONDS * stream.sampleRate

    fun reset(stream: OnlineStream) {
        stream.segments.clear()
        stream.voicedFrames = 0
        stream.trailingSilenceFrames = 0
    }

    fun release() = Unit

    private companion object {
        const val VOICE_RMS = 0.02
        const val ENDPOINT_SILENCE_SECONDS = 0.8
    }
}
