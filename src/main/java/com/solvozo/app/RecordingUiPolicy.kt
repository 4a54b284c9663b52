/*
 * Turns the shared session state into status text and control flags for the screen of one
 * recording mode. The session status chooses the branch. Stop is offered only to the screen whose
 * mode matches the running session. Start is allowed only when idle or after an error. The audio
 * level meter shows only while recording, and the level itself picks between two versions of the
 * listening text.
 */
package com.solvozo.app

/** Maps session state to recording status copy and control enablement. */
internal object RecordingUiPolicy {
    fun presentation(
        state: FieldUiState,
        mode: RecordingMode,
    ): RecordingPresentation {
        // Several mode screens can read the same state, but only the active one may stop the
        // session.
        val active = state.mode == mode
        return when (state.status) {
            SessionStatus.CONNECTING -> RecordingPresentation(
                primary = "Connecting securely…",
                supporting = "Preparing SolvoZo Cloud",
                canStart = false,
                canStop = active,
                showAudioLevel = false,
            )

            SessionStatus.RECORDING -> {
                // A linear level must be above 0.0007f to count as speech; for example, 0.0005
                // gives "Listening — no speech detected", and 0.002 gives "Listening".
                val hasSignal = state.workspace(mode).audioLevel.linear > AUDIO_PRESENT_THRESHOLD
                RecordingPresentation(
                    primary = if (hasSignal) "Listening" else "Listening — no speech detected",
                    supporting = if (hasSignal) {
                        "Speech is reaching the microphone"
                    } else {
                        "Built-in microphone · check placement"
                    },
                    canStart = false,
                    canStop = active,
                    showAudioLevel = true,
                )
            }

            SessionStatus.STOPPING -> RecordingPresentation(
                primary = "Finishing transcript…",
                supporting = "Keeping the final words before saving",
                canStart = false,
                canStop = false,
                showAudioLevel = false,
            )

            SessionStatus.SUMMARIZING -> RecordingPresentation(
                primary = "Creating summary…",
                supporting = "Your transcript is safe",
                canStart = false,
                canStop = false,
                showAudioLevel = false,
            )

            SessionStatus.SAVING -> RecordingPresentation(
                primary = "Saving recording…",
                supporting = "Sending the finished transcript to your Library",
                canStart = false,
                canStop = false,
                showAudioLevel = false,
            )

            SessionStatus.ERROR -> RecordingPresentation(
                primary = state.message?.takeIf(String::isNotBlank) ?: "Recording could not continue",
                supporting = if (state.workspace(mode).displayTranscript.isBlank()) {
                    "Check your connection and try again"
                } else {
                    "The transcript captured so far remains on screen"
                },
                canStart = true,
                canStop = false,
                showAudioLevel = false,
            )

            SessionStatus.IDLE -> {
                // Any idle message containing "saved", in any case, switches the idle text to the
                // saved confirmation.
                val saved = state.message?.contains("saved", ignoreCase = true) == true
                RecordingPresentation(
                    primary = if (saved) "Recording saved" else "Ready to record",
                    supporting = if (saved) "Available in Library" else "SolvoZo Cloud · built-in microphone",
                    canStart = true,
                    canStop = false,
                    showAudioLevel = false,
                )
            }
        }
    }

    // Linear levels at or below this are treated as no speech.
    private const val AUDIO_PRESENT_THRESHOLD = 0.0007f
}
