/*
 * After a recording error, stops without saving when the transcript is blank, and otherwise
 * finalizes the confirmed transcript. A save that follows error recovery keeps the workspace
 * instead of resetting it.
 */
package com.solvozo.app

object RecordingErrorRecoveryPolicy {
    fun actionFor(workspace: RecordingWorkspaceState): ErrorRecoveryAction =
        if (workspace.fullTranscript.isBlank()) {
            ErrorRecoveryAction.STOP_WITHOUT_SAVE
        } else {
            ErrorRecoveryAction.FINALIZE_CONFIRMED_TRANSCRIPT
        }

    fun transcriptForPersistence(workspace: RecordingWorkspaceState): String =
        workspace.fullTranscript.trim()

    fun shouldResetWorkspaceAfterSave(recoveredFromError: Boolean): Boolean =
        !recoveredFromError
}
