/*
 * Level of one chunk; the defaults describe silence at the -90 dB floor.
 */
package com.solvozo.app

data class AudioLevel(
    val linear: Float = 0f,
    val db: Float = -90f,
    val quality: SignalQuality = SignalQuality.SILENT,
)
