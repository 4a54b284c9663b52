/*
 * Carries a recording session's confirmed transcript, summary, insights, identifiers and
 * timestamps as one immutable value; only noteTargetId has a default.
 */
package com.solvozo.app

data class RecoveredRecordingDraft(
    val userId: String,
    val mode: RecordingMode,
    val title: String,
    val language: String,
    val confirmedTranscript: String,
    val summary: String?,
    val insights: List<AssistantInsight>,
    val saveRequestId: String,
    val origin: RecordingDraftOrigin,
    val startedAtMs: Long,
    val updatedAtMs: Long,
    val wasTruncated: Boolean,
    val noteTargetId: String? = null
)
