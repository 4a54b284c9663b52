/*
 * Supplies the trimmed displayed transcript as the text to persist on finalization.
 */
package com.solvozo.app

object RecordingFinalizationPolicy {
    fun transcriptForPersistence(workspace: RecordingWorkspaceState): String =
        workspace.displayTranscript.trim()
}
