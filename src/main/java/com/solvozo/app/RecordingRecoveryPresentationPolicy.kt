/*
 * Builds the recovery prompt for a recovered draft from why it was kept. A failed save produces a
 * non-modal retry prompt listing what was preserved. An interrupted recording produces a modal
 * prompt asking the user to recover or discard.
 */
package com.solvozo.app

/**
 * Shapes the prompt shown for a recovered recording draft.
 */
internal object RecordingRecoveryPresentationPolicy {
    fun forDraft(draft: RecoveredRecordingDraft): RecordingRecoveryPresentation =
        when (draft.origin) {
            RecordingDraftOrigin.SAVE_FAILED -> {
                val artifacts =
                    buildString {
                        append("Your transcript was kept safely on this phone.")
                        // The summary sentence is added only when a summary exists.
                        if (draft.summary != null) append(" The summary was preserved.")
                        if (draft.insights.isNotEmpty()) {
                            // The insight count is written out with singular or plural wording;
                            // for example, two insights give " 2 Assistant insights were
                            // preserved."
                            append(" ${draft.insights.size}")
                            append(if (draft.insights.size == 1) " Assistant insight was preserved." else " Assistant insights were preserved.")
                        }
                        append(" Retry when your connection is available.")
                    }
                RecordingRecoveryPresentation(
                    title = if (draft.mode == RecordingMode.MEETING) "Meeting not saved" else "Quick note not saved",
                    message = artifacts,
                    confirmLabel = "Retry save",
                    requiresModal = false,
                )
            }

            // This prompt is modal, so the user must choose here, whereas a failed save can be
            // retried later.
            RecordingDraftOrigin.INTERRUPTED_RECORDING ->
                RecordingRecoveryPresentation(
                    title = "Recover unfinished transcript?",
                    message =
                        "SolvoZo securely recovered confirmed speech from an interrupted " +
                            "recording. Recover and save it to your account, or discard it.",
                    confirmLabel = "Recover and save",
                    requiresModal = true,
                )
        }
}
