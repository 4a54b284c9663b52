/*
 * Measures the RMS level of 16-bit little-endian PCM as linear amplitude, dBFS and a quality
 * bucket. It also applies a capped gain to chunks that are quiet but above the noise floor.
 * boostQuietSpeech reuses calculateLevel, so both share the same thresholds.
 */
package com.solvozo.app

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

object AudioLevelMeter {
    fun calculateLevel(pcm16LittleEndian: ByteArray): AudioLevel {
        if (pcm16LittleEndian.size < BYTES_PER_SAMPLE) return AudioLevel()

        var totalSquare = 0.0
        var sampleCount = 0
        var index = 0

        // A trailing odd byte is ignored.
        while (index + 1 < pcm16LittleEndian.size) {
            val low = pcm16LittleEndian[index].toInt() and 0xFF
            val high = pcm16LittleEndian[index + 1].toInt() shl 8
            // toShort sign-extends the combined bytes, so dividing by 32768 gives a value in the
            // range -1 to just under 1.
            val sample = (high or low).toShort() / 32768.0
            totalSquare += sample * sample
            sampleCount++
            index += BYTES_PER_SAMPLE
        }

        if (sampleCount == 0) return AudioLevel()

        val linear = sqrt(totalSquare / sampleCount).coerceIn(0.0, 1.0)
        // Example: linear 0.01 gives -40 dB, which is GOOD because it is not below -42.
        val db = if (linear <= MIN_LINEAR) {
            -90f
        } else {
            (20.0 * log10(linear)).toFloat().coerceAtLeast(-90f)
        }
        val quality = when {
            db <= SILENT_DB -> SignalQuality.SILENT
            db < LOW_DB -> SignalQuality.LOW
            else -> SignalQuality.GOOD
        }
        return AudioLevel(linear = linear.toFloat(), db = db, quality = quality)
    }

    fun boostQuietSpeech(pcm16LittleEndian: ByteArray): ByteArray {
        val level = calculateLevel(pcm16LittleEndian)
        // The same array is returned for silence, for levels at or below -72 dB, and for chunks
        // already at -30 dB or louder.
        if (level.linear <= 0f || level.db <= NOISE_FLOOR_DB || level.db >= TARGET_SPEECH_DB) {
            return pcm16LittleEndian
        }

        // Example: at -50 dB, linear is about 0.00316 and the target is about 0.0316, so the gain
        // of 10 is capped at 8.
        val gain = (dbToLinear(TARGET_SPEECH_DB) / level.linear).coerceIn(1f, MAX_GAIN)
        if (gain <= 1.05f) return pcm16LittleEndian

        val output = ByteArray(pcm16LittleEndian.size)
        var index = 0
        while (index + 1 < pcm16LittleEndian.size) {
            val sample = ((pcm16LittleEndian[index].toInt() and 0xFF) or
                (pcm16LittleEndian[index + 1].toInt() shl 8)).toShort()
            val boosted = (sample * gain).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            output[index] = (boosted and 0xFF).toByte()
            output[index + 1] = ((boosted shr 8) and 0xFF).toByte()
            index += BYTES_PER_SAMPLE
        }
        // A trailing odd byte is copied unchanged.
        if (index < pcm16LittleEndian.size) {
            output[index] = pcm16LittleEndian[index]
        }
        return output
    }

    private fun dbToLinear(db: Float): Float =
        10.0.pow(db / 20.0).toFloat()

    private const val BYTES_PER_SAMPLE = 2
    private const val MIN_LINEAR = 0.000001
    private const val SILENT_DB = -64f
    private const val LOW_DB = -42f
    private const val NOISE_FLOOR_DB = -72f
    private const val TARGET_SPEECH_DB = -30f
    private const val MAX_GAIN = 8f
}
