/*
 * Status text and control flags for one recording mode's screen.
 */
package com.solvozo.app

internal data class RecordingPresentation(
    val primary: String,
    val supporting: String,
    val canStart: Boolean,
    val canStop: Boolean,
    val showAudioLevel: Boolean,
)
