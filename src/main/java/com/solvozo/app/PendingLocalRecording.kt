/*
 * Holds a recording kept on the phone until it syncs, and converts it into a MobileHistoryItem for
 * the history list. The item id is "local:" plus localId. The preview is the summary if it is not
 * blank; otherwise it is the start of the transcript. The status text depends on whether
 * syncBlockedReason is set.
 */
package com.solvozo.app

import java.util.UUID

/**
 * A recording saved on the phone that is waiting to sync.
 */
data class PendingLocalRecording(
    val userId: String,
    val mode: RecordingMode,
    val title: String,
    val language: String,
    val transcript: String,
    val summary: String?,
    val insights: List<AssistantInsight>,
    val saveRequestId: String,
    val startedAtMs: Long,
    val updatedAtMs: Long,
    val durationSeconds: Int,
    val noteTargetId: String? = null,
    /** Local identifier; also forms the history item id. */
    val localId: String = UUID.randomUUID().toString(),
    /** Reason sync cannot happen; shown in the history status text. */
    val syncBlockedReason: String? = null
) {
    fun toHistoryItem(): MobileHistoryItem {
        val historyId = "local:$localId"
        // For example, a null or blank summary with a 500-character transcript gives a preview of
        // the first 240 characters.
        val summaryText = summary?.takeIf { it.isNotBlank() } ?: transcript.take(240)
        val detailText = buildString {
            summary?.takeIf { it.isNotBlank() }?.let { append("Summary:\n$it\n\n") }
            append("Transcript:\n$transcript")
        }
        val statusText = syncBlockedReason?.let { "Saved on this phone · $it · use Copy or Share to export" }
            ?: "Saved on this phone · waiting to sync"
        // Quick notes and dictations both become voice notes; only meetings keep their own kind.
        val kind = when (mode) {
            RecordingMode.MEETING -> MobileRecordKind.MEETING
            RecordingMode.QUICK_NOTE, RecordingMode.DICTATION -> MobileRecordKind.VOICE_NOTE
        }
        return MobileHistoryItem(
            id = historyId,
            title = title,
            preview = summaryText,
            content = transcript,
            exportContent = detailText,
            description = statusText,
            kind = kind,
            createdAtMs = startedAtMs,
            durationSeconds = durationSeconds
        )
    }
}
