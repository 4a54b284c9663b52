/*
 * Holds the screen state for the recording app: session, status, settings, one recording workspace
 * per mode, notes, history paging, styles and several in-progress flags. Per-mode data lives in
 * the workspaces map, and the getters read from the workspace for the current mode, so changing
 * mode switches title, transcript and summary together. Every helper returns a modified copy
 * instead of changing fields.
 */
package com.solvozo.app

/**
 * If only baseUrl is passed, settings is built from that same URL because the default expression
 * reads the parameter.
 */
data class FieldUiState(
    val userSession: UserSession? = null,
    val baseUrl: String = "https://backend.fieldnotes.example",
    val status: SessionStatus = SessionStatus.IDLE,
    val mode: RecordingMode = RecordingMode.MEETING,
    val message: String? = null,
    val settings: MobileSettings = MobileSettings(baseUrl),
    val activeTranscriptionRoute: TranscriptionRoute? = null,
    val workspaces: Map<RecordingMode, RecordingWorkspaceState> = defaultWorkspaces(),
    val savedQuickNotes: List<SavedQuickNote> = emptyList(),
    val notes: List<MobileNote> = emptyList(),
    val notesLoading: Boolean = false,
    val notesError: String? = null,
    val noteSaving: Boolean = false,
    val recentRecords: List<MobileHistoryItem> = emptyList(),
    val historyNextCursor: String? = null,
    val historySearchQuery: String = "",
    val historyLoading: Boolean = false,
    val historyLoadingMore: Boolean = false,
    val historyError: String? = null,
    val typedNoteSaving: Boolean = false,
    val accountDeletionInProgress: Boolean = false,
    val regeneratingSummaryRecordId: String? = null,
    val assistantAnalyzing: Boolean = false,
    val assistantAutoLimitReached: Boolean = false,
    val availableStyles: List<MobileStyle> = emptyList(),
    val stylesLoading: Boolean = false,
    val stylesError: String? = null,
    val recoveredDraft: RecoveredRecordingDraft? = null,
    val localSttDownloadState: LocalSttDownloadState = LocalSttDownloadState(),
    val localOutboxRecoveryRequired: Boolean = false,
) {
    // Each getter below goes through workspace(mode), so a mode without a stored entry still
    // yields the fallback workspace's values.
    val currentWorkspace: RecordingWorkspaceState get() = workspace(mode)
    val language: String get() = currentWorkspace.language
    val title: String get() = currentWorkspace.title
    val transcriptSegments: List<TranscriptSegment> get() = currentWorkspace.transcriptSegments
    val interimTranscript: String get() = currentWorkspace.interimTranscript
    val assistantInsights: List<AssistantInsight> get() = currentWorkspace.assistantInsights
    val summary: String? get() = currentWorkspace.summary
    val savedTranscriptionId: String? get() = currentWorkspace.savedTranscriptionId
    val startedAtMs: Long? get() = currentWorkspace.startedAtMs
    val fullTranscript: String get() = currentWorkspace.fullTranscript
    // CONNECTING counts as recording, so the UI treats a session that has not yet connected as
    // already live.
    val isRecording: Boolean
        get() = status == SessionStatus.CONNECTING || status == SessionStatus.RECORDING

    // Busy covers recording plus the stopping, summarizing and saving phases that follow it.
    val isBusy: Boolean
        get() =
            isRecording ||
                status == SessionStatus.STOPPING ||
                status == SessionStatus.SUMMARIZING ||
                status == SessionStatus.SAVING

    // While busy, the route fixed for the running session takes precedence, so changing settings
    // mid-session does not change it. If no route was stored, the settings route is used.
    val recordingRoute: TranscriptionRoute get() =
        if (isBusy) activeTranscriptionRoute ?: settings.transcriptionRoute else settings.transcriptionRoute

    // Falls back to a fresh workspace using the settings' default language when none is stored for the mode.
    fun workspace(mode: RecordingMode): RecordingWorkspaceState =
        workspaces[mode] ?: RecordingWorkspaceState(
            title = FieldDefaults.defaultTitle(mode),
            language = LanguageOptions.sanitize(settings.defaultLanguage),
        )

    // Adding a pair to the map overwrites any existing entry for that mode.
    fun replaceWorkspace(mode: RecordingMode, workspace: RecordingWorkspaceState): FieldUiState =
        copy(workspaces = workspaces + (mode to workspace))

    // The transform receives the stored workspace or the fallback, so the first update for a
    // missing mode starts from defaults and then stores the result.
    fun updateWorkspace(
        mode: RecordingMode,
        transform: (RecordingWorkspaceState) -> RecordingWorkspaceState,
    ): FieldUiState = replaceWorkspace(mode, transform(workspace(mode)))

    // The newest note goes first and the list is capped at 12. With 12 stored, adding one drops
    // the oldest.
    fun addSavedQuickNote(note: SavedQuickNote): FieldUiState =
        copy(savedQuickNotes = (listOf(note) + savedQuickNotes).take(MAX_RECENT_QUICK_NOTES))

    fun replaceRecentRecords(records: List<MobileHistoryItem>): FieldUiState =
        copy(recentRecords = records)

    fun withTypedNoteSaving(saving: Boolean): FieldUiState = copy(typedNoteSaving = saving)

    companion object {
        private const val MAX_RECENT_QUICK_NOTES = 12

        // These initial workspaces are sanitized from "en", not from the settings' default
        // language used by the fallback.
        fun defaultWorkspaces(): Map<RecordingMode, RecordingWorkspaceState> =
            RecordingMode.entries.associateWith { mode ->
                RecordingWorkspaceState(
                    title = FieldDefaults.defaultTitle(mode),
                    language = LanguageOptions.sanitize("en"),
                )
            }
    }
}
