/*
 * Saves a stopped recording to the backend by taking one of four paths: a pending local recording
 * is synced as is, a mode other than quick note is upserted as a transcription, a quick note with
 * a target note is appended to that note, and any other quick note is captured as a new note. All
 * paths send the same save request id, and the result is typed Any because each branch returns
 * whatever its client call returns.
 */
package com.solvozo.app

internal class FinalizeStoppedRecordingAction(
    private val pendingLocalRecording: PendingLocalRecording?,
    private val manager: FieldSessionManager,
    private val stoppedState: FieldUiState,
    private val stoppedMode: RecordingMode,
    private val stoppedWorkspace: RecordingWorkspaceState,
    private val transcript: String,
    private val saveRequestId: String,
    private val durationSeconds: Int,
    private val finalSummary: String,
    private val stoppedSpeechProvider: String,
) : suspend (String) -> Any {
    /**
     * Branch order matters: a pending local recording wins even when the mode or the note target
     * would pick another path.
     */
    override suspend fun invoke(accessToken: String): Any = when {
        pendingLocalRecording != null -> manager.backendClient.syncPendingRecording(
            baseUrl = stoppedState.settings.baseUrl,
            token = accessToken,
            record = pendingLocalRecording,
        )
        // Durations below one second are raised to one, so a 0-second recording is sent as 1.
        stoppedMode != RecordingMode.QUICK_NOTE -> manager.backendClient.upsertMobileTranscription(
            baseUrl = stoppedState.settings.baseUrl,
            token = accessToken,
            mode = stoppedMode,
            title = stoppedWorkspace.title,
            transcript = transcript,
            summary = finalSummary,
            insights = stoppedWorkspace.assistantInsights,
            language = stoppedWorkspace.language,
            durationSeconds = durationSeconds.coerceAtLeast(1),
            saveRequestId = saveRequestId,
            speechProvider = stoppedSpeechProvider,
        )
        stoppedWorkspace.noteTargetId != null -> {
            val appendedNote = manager.backendClient.appendNoteEntry(
                baseUrl = stoppedState.settings.baseUrl,
                token = accessToken,
                noteId = stoppedWorkspace.noteTargetId,
                text = transcript,
                source = MobileNoteEntrySource.VOICE,
                clientRequestId = saveRequestId,
                audioDuration = durationSeconds.coerceAtLeast(1),
            )
            // If appending returns null, the transcript is captured as a new note under the same
            // request id instead.
            appendedNote ?: manager.backendClient.captureNote(
                baseUrl = stoppedState.settings.baseUrl,
                token = accessToken,
                title = stoppedWorkspace.title,
                text = transcript,
                source = MobileNoteEntrySource.VOICE,
                clientRequestId = saveRequestId,
                audioDuration = durationSeconds.coerceAtLeast(1),
            )
        }
        else -> manager.backendClient.captureNote(
            baseUrl = stoppedState.settings.baseUrl,
            token = accessToken,
            title = stoppedWorkspace.title,
            text = transcript,
            source = MobileNoteEntrySource.VOICE,
            clientRequestId = saveRequestId,
            audioDuration = durationSeconds.coerceAtLeast(1),
        )
    }
}
