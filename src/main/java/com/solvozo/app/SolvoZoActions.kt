/*
 * Defines action strings for a new text note, a new voice note and stopping recording.
 */
package com.solvozo.app

object SolvoZoActions {
    const val NEW_TEXT_NOTE = "com.solvozo.app.NEW_TEXT_NOTE"
    const val NEW_VOICE_NOTE = "com.solvozo.app.NEW_VOICE_NOTE"
    const val STOP_RECORDING = "com.solvozo.app.STOP_RECORDING"
}
