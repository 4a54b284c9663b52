/*
 * Turns a recovered recording draft into a pending local recording for the current user and syncs
 * it to the backend, returning the client's string result.
 */
package com.solvozo.app

internal class RecoverDraftSaveAction(
    private val manager: FieldSessionManager,
    private val snapshot: FieldUiState,
    private val session: UserSession,
    private val draft: RecoveredRecordingDraft,
) : suspend (String) -> String {
    override suspend fun invoke(accessToken: String): String {
        // Duration comes from the draft's timestamps, truncated to whole seconds and kept at least
        // one: started 1000, updated 3500 gives 2, and equal timestamps give 1. Only the confirmed
        // transcript is carried over.
        val pending = PendingLocalRecording(
            userId = session.userId,
            mode = draft.mode,
            title = draft.title,
            language = draft.language,
            transcript = draft.confirmedTranscript,
            summary = draft.summary,
            insights = draft.insights,
            saveRequestId = draft.saveRequestId,
            startedAtMs = draft.startedAtMs,
            updatedAtMs = draft.updatedAtMs,
            durationSeconds = ((draft.updatedAtMs - draft.startedAtMs) / 1000L).toInt().coerceAtLeast(1),
            noteTargetId = draft.noteTargetId,
        )
        return manager.backendClient.syncPendingRecording(
            baseUrl = snapshot.settings.baseUrl,
            token = accessToken,
            record = pending,
        )
    }
}
