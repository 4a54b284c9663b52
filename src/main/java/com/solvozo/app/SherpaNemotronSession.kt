/*
 * Runs streaming speech recognition over a fixed offline model pack. Construction checks every
 * pack file in the model directory, then builds one recognizer and one stream. Callers feed 16 kHz
 * PCM16 bytes repeatedly, call finish once to flush, then release. Each call decodes all ready
 * audio and turns the text into partial or final updates. Partial text repeated from the last call
 * is suppressed.
 */
package com.solvozo.app

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.File

internal class SherpaNemotronSession(
    modelDirectory: File,
    language: String,
) : StreamingRecognizerSession {
    private val recognizer: OnlineRecognizer
    private val stream: OnlineStream
    /**
     * The last partial text emitted, kept so repeats are skipped. It is cleared at each endpoint
     * and on finish.
     */
    private var lastPartial: String = ""

    init {
        val pack = LocalSttCatalog.requirePack(LocalSttCatalog.NEMOTRON_560_MS_ID)
        val files = pack.artifacts.associate { artifact ->
            artifact.fileName to File(modelDirectory, artifact.fileName)
        }
        // require throws IllegalArgumentException on the first file that fails verification,
        // before any native recognizer is created.
        pack.artifacts.forEach { artifact ->
            require(LocalSttFileVerifier.verify(files.getValue(artifact.fileName), artifact)) {
                "Offline model integrity check failed: ${artifact.fileName}"
            }
        }
        // Uses 16 kHz audio, 80-dimensional features and no dither. getValue throws if the pack
        // lacks a file with one of these fixed names.
        val config = OnlineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = 16_000, featureDim = 80, dither = 0f),
            modelConfig = OnlineModelConfig(
                transducer = OnlineTransducerModelConfig(
                    encoder = files.getValue("encoder.int8.onnx").absolutePath,
                    decoder = files.getValue("decoder.int8.onnx").absolutePath,
                    joiner = files.getValue("joiner.int8.onnx").absolutePath,
                ),
                tokens = files.getValue("tokens.txt").absolutePath,
                numThreads = recommendedThreadCount(),
                debug = false,
                provider = "cpu",
            ),
            decodingMethod = "greedy_search",
            maxActivePaths = 4,
            enableEndpoint = true,
        )
        recognizer = OnlineRecognizer(config = config)
        stream = recognizer.createStream()
        stream.setOption("language", language)
    }

    override fun acceptPcm16(bytes: ByteArray): List<RecognitionUpdate> {
        // An odd byte count would split a two-byte sample.
        require(bytes.size % 2 == 0) { "PCM16 audio must contain complete samples" }
        stream.acceptWaveform(pcm16LittleEndianToFloat(bytes), 16_000)
        // Drains every decodable frame so the result reflects all audio given so far.
        while (recognizer.isReady(stream)) {
            recognizer.decode(stream)
        }
        return currentUpdates(resetAtEndpoint = true)
    }

    override fun finish(): List<RecognitionUpdate> {
        stream.inputFinished()
        while (recognizer.isReady(stream)) {
            recognizer.decode(stream)
        }
        val text = recognizer.getResult(stream).text.trim()
        lastPartial = ""
        return if (text.isBlank()) emptyList() else listOf(RecognitionUpdate(text, isFinal = true))
    }

    override fun release() {
        stream.release()
        recognizer.release()
    }

    private fun currentUpdates(resetAtEndpoint: Boolean): List<RecognitionUpdate> {
        val text = recognizer.getResult(stream).text.trim()
        // At an endpoint the text is emitted as final, and the stream is reset so the next
        // utterance starts empty.
        if (recognizer.isEndpoint(stream) && resetAtEndpoint) {
            recognizer.reset(stream)
            lastPartial = ""
            return if (text.isBlank()) emptyList() else {
                listOf(RecognitionUpdate(text, isFinal = true))
            }
        }
        // Partials "hel", "hello", "hello" yield updates for the first two and an empty list for
        // the third.
        if (text.isBlank() || text == lastPartial) return emptyList()
        lastPartial = text
        return listOf(RecognitionUpdate(text, isFinal = false))
    }

    private fun recommendedThreadCount(): Int {
        val availableCores = Runtime.getRuntime().availableProcessors()
        // Clamped to 1..2: eight cores give 2, one core gives 1.
        return availableCores.coerceIn(1, 2)
    }
}
