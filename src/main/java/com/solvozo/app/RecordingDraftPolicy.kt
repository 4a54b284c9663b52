/*
 * Builds RecoveredRecordingDraft values and checks which draft matches an expected user id.
 * checkpoint is the common path for the workspace snapshot, the save-failure path and
 * RecordingDraftCodec.decode. It trims and caps the title, transcript, summary, insights and note
 * target, rejects a blank user id or transcript, and supplies a deterministic save request id when
 * no valid one is given. forUser and blocksNewRecording then match a loaded draft against the
 * expected account.
 */
package com.solvozo.app

import java.util.UUID

object RecordingDraftPolicy {
    /**
     * Also caps the summary length.
     */
    const val MAX_TRANSCRIPT_CHARS = 120_000
    private const val MAX_TITLE_CHARS = 240
    private const val MAX_INSIGHTS = 50
    private const val MAX_INSIGHT_TITLE_CHARS = 160
    private const val MAX_INSIGHT_CONTENT_CHARS = 4_000
    private const val MAX_NOTE_TARGET_ID_CHARS = 128

    /**
     * Throws IllegalArgumentException when userId or the trimmed transcript is blank, which is how
     * decode discards such drafts.
     */
    fun checkpoint(
        userId: String,
        mode: RecordingMode,
        title: String,
        language: String,
        confirmedTranscript: String,
        summary: String? = null,
        insights: List<AssistantInsight> = emptyList(),
        saveRequestId: String? = null,
        noteTargetId: String? = null,
        origin: RecordingDraftOrigin = RecordingDraftOrigin.INTERRUPTED_RECORDING,
        startedAtMs: Long,
        updatedAtMs: Long = System.currentTimeMillis()
    ): RecoveredRecordingDraft {
        require(userId.isNotBlank()) { "A recording draft must belong to an account" }
        val transcript = confirmedTranscript.trim()
        require(transcript.isNotBlank()) { "A recording draft must contain confirmed speech" }
        // Measured on the trimmed text before the cut: a 120,001-character transcript sets this
        // flag and is stored as its first 120,000 characters.
        val truncated = transcript.length > MAX_TRANSCRIPT_CHARS
        return RecoveredRecordingDraft(
            userId = userId,
            mode = mode,
            title = title.trim().take(MAX_TITLE_CHARS).ifBlank { FieldDefaults.defaultTitle(mode) },
            language = LanguageOptions.sanitize(language),
            confirmedTranscript = transcript.take(MAX_TRANSCRIPT_CHARS),
            summary = summary?.trim()?.take(MAX_TRANSCRIPT_CHARS)?.takeIf(String::isNotBlank),
            insights = insights
                .take(MAX_INSIGHTS)
                .mapNotNull { insight ->
                    val content = insight.content.trim().take(MAX_INSIGHT_CONTENT_CHARS)
                    // The first 50 insights are taken before blank ones are dropped, so blank
                    // entries shrink the result instead of letting later insights in. For example,
                    // 60 insights with 5 blank among the first 50 leave 45.
                    content.takeIf(String::isNotBlank)?.let {
                        insight.copy(
                            title = insight.title
                                .trim()
                                .take(MAX_INSIGHT_TITLE_CHARS)
                                .ifBlank { "Insight" },
                            content = it,
                            references = AssistantReferencePolicy.normalize(insight.references)
                        )
                    }
                },
            saveRequestId = saveRequestId
                ?.takeIf(::isValidUuid)
                ?: stableSaveRequestId(userId, mode, startedAtMs),
            // A note target is kept only for quick notes.
            noteTargetId = noteTargetId
                ?.trim()
                ?.take(MAX_NOTE_TARGET_ID_CHARS)
                ?.takeIf { mode == RecordingMode.QUICK_NOTE && it.isNotBlank() },
            origin = origin,
            startedAtMs = startedAtMs.coerceAtLeast(1),
            updatedAtMs = updatedAtMs.coerceAtLeast(1),
            wasTruncated = truncated
        )
    }

    /**
     * Snapshots the live workspace without a save request id, so the stable id is used and origin
     * stays INTERRUPTED_RECORDING. A workspace with no startedAtMs uses the update time as its
     * start, which also changes that derived id on every call.
     */
    fun checkpointWorkspace(
        userId: String,
        mode: RecordingMode,
        workspace: RecordingWorkspaceState,
        updatedAtMs: Long = System.currentTimeMillis()
    ): RecoveredRecordingDraft = checkpoint(
        userId = userId,
        mode = mode,
        title = workspace.title,
        language = workspace.language,
        confirmedTranscript = workspace.fullTranscript,
        summary = workspace.summary,
        insights = workspace.assistantInsights,
        noteTargetId = workspace.noteTargetId,
        startedAtMs = workspace.startedAtMs ?: updatedAtMs,
        updatedAtMs = updatedAtMs
    )

    /**
     * Same as checkpoint but with origin SAVE_FAILED and a required saveRequestId, which is kept
     * if it parses as a UUID.
     */
    fun afterSaveFailure(
        userId: String,
        mode: RecordingMode,
        title: String,
        language: String,
        confirmedTranscript: String,
        summary: String?,
        insights: List<AssistantInsight>,
        saveRequestId: String,
        noteTargetId: String? = null,
        startedAtMs: Long,
        updatedAtMs: Long = System.currentTimeMillis()
    ): RecoveredRecordingDraft = checkpoint(
        userId = userId,
        mode = mode,
        title = title,
        language = language,
        confirmedTranscript = confirmedTranscript,
        summary = summary,
        insights = insights,
        saveRequestId = saveRequestId,
        noteTargetId = noteTargetId,
        origin = RecordingDraftOrigin.SAVE_FAILED,
        startedAtMs = startedAtMs,
        updatedAtMs = updatedAtMs
    )

    /**
     * Returns the draft only when the expected id is non-blank, equals the draft's userId and the
     * transcript is non-blank, so a draft stored under another account yields null.
     */
    fun forUser(
        draft: RecoveredRecordingDraft?,
        expectedUserId: String
    ): RecoveredRecordingDraft? =
        draft?.takeIf { restored ->
            expectedUserId.isNotBlank() &&
                restored.userId == expectedUserId &&
                restored.confirmedTranscript.isNotBlank()
        }

    /**
     * True exactly when forUser would return the draft.
     */
    fun blocksNewRecording(draft: RecoveredRecordingDraft?, expectedUserId: String): Boolean =
        forUser(draft, expectedUserId) != null

    /**
     * Name-based MD5 UUID of the user id, mode name and start time floored at 1, so repeated
     * checkpoints of one recording without a valid id get the same id.
     */
    private fun stableSaveRequestId(
        userId: String,
        mode: RecordingMode,
        startedAtMs: Long
    ): String = UUID.nameUUIDFromBytes(
        "$userId:${mode.name}:${startedAtMs.coerceAtLeast(1)}".toByteArray(Charsets.UTF_8)
    ).toString()

    /**
     * Any string that UUID.fromString accepts counts as valid; anything else falls back to the
     * stable id.
     */
    private fun isValidUuid(value: String): Boolean =
        runCatching { UUID.fromString(value) }.isSuccess
}
