package com.solvozo.app

import android.content.Context
import androidx.work.WorkManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class FieldSessionManager(
    private val context: Context,
    private val storage: AudioStorage,
    private val localStore: FieldOutboxStore = FieldOutboxStore.forContext(context),
    private val accountStore: FieldAccountStore = FieldAccountStore(context),
    private val identityStore: FieldLocalIdentityStore = FieldLocalIdentityStore.forContext(context),
    private val apiClient: FieldApiClient = MobileProductApiClient(),
    lifecycleScope: CoroutineScope,
    private val ioDispatcher: CoroutineContext = Dispatchers.IO,
) {
    private val processingApi = apiClient.processingApi()
    private val workManager = WorkManager.getInstance(context)
    private val accountWorkCoordinator = AccountWorkCoordinator(lifecycleScope, ioDispatcher)
    private val authMutex = Mutex()
    private val outboxMutex = Mutex()
    private var sessionGeneration = 0L
    // Bumped per request so results of superseded loads are ignored.
    private var historyRequestId = 0L
    private var notesRequestId = 0L
    /**
     * The state starts as STARTING with no user session, so every account operation returns early
     * until a session is set.
     */
    private val _state = MutableStateFlow(
        FieldUiState(
            status = SessionStatus.STARTING,
            message = "Waiting for outbox",
            hipaaGuidance = HIPAA_GUIDANCE,
        ),
    )
    /**
     * Read once at construction. A later change in the store is not reflected here.
     */
    val outboxEncryptionWarning: OutboxEncryptionWarning? = localStore.encryptionWarning
    val state: StateFlow<FieldUiState> = _state.asStateFlow()

    private data class UploadResult(
        val state: OutboxItemState,
        val lastError: String?,
        val cloudConfirmed: Boolean = false,
    )

    private val outbox: StateFlow<List<LocalRecordingRecord>> = localStore.recordings(ioDispatcher)

    companion object {
        // These are the local states that pendingLocalHistory lists as waiting for sync.
        private val ACTIVE_SHARE_STATES = setOf(
            "PENDING_NETWORK",
            "LOCATION_PENDING",
            "SHARING",
            "FAILED_SAVED_LOCALLY",
        )
        // 12 h × 60 × 60 × 1000 = 43,200,000 ms.
        private val MAX_AUTO_RETRY_BACKOFF_MS = 12 * 60 * 60 * 1000L
        private val MAX_HISTORY_ITEMS = 500
        private val AUDIO_ACTIVE_LINKED_STATES = setOf(
            "UPLOADING",
            "UPLOADED",
            "TRANSCRIBING",
            "CLEANING",
            "SECTIONING",
            "FAILED",
            "NEEDS_RETRY",
        )
        private const val HIPAA_GUIDANCE =
            "Use a plain, secure note name and avoid patient identifiers. Review notes before sharing or copying them."

        // The four pre-upload local states all rank 0, below every server processing state.
        // CANCELLED and ARCHIVED rank highest.
        private val STATE_RANK = mapOf(
            "FAILED_SAVED_LOCALLY" to 0,
            "PENDING_NETWORK" to 0,
            "LOCATION_PENDING" to 0,
            "SHARING" to 0,
            "UPLOADING" to 10,
            "UPLOADED" to 20,
            "TRANSCRIBING" to 30,
            "CLEANING" to 40,
            "SECTIONING" to 50,
            "COMPLETE" to 60,
            "NEEDS_RETRY" to 70,
            "FAILED" to 80,
            "CANCELLED" to 90,
            "ARCHIVED" to 100,
        )
    }

    fun refreshNotes(silent: Boolean) {
        val snapshot = _state.value
        if (snapshot.userSession == null) {
            return
        }
        val requestId = ++notesRequestId
        val workToken = accountWorkCoordinator.currentToken()
        updateAccountState(workToken) {
            it.copy(
                message = if (silent) it.message else "Refreshing notes...",
                generalNotesLoading = true,
                generalNotesError = null,
            )
        }
        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { accessToken ->
                    processingApi.listNotes(accessToken)
                }
            }.onSuccess { notes ->
                if (isAccountCurrent(workToken) && requestId == notesRequestId) {
                    updateAccountState(workToken) { state ->
                        state.copy(
                            message = if (silent) state.message else "Notes refreshed",
                            generalNotes = notes,
                            generalNotesLoading = false,
                            generalNotesError = null,
                        )
                    }
                }
            }.onFailure { error ->
                if (isAccountCurrent(workToken) && requestId == notesRequestId) {
                    updateAccountState(workToken) { state ->
                        state.copy(
                            message = if (silent) state.message else "Could not refresh notes: ${error.message}",
                            generalNotesLoading = false,
                            generalNotesError = error.message ?: "Could not refresh notes",
                        )
                    }
                }
            }
        }
    }

    fun refreshHistory(silent: Boolean = false) {
        loadHistoryPage(_state.value.historySearchQuery, cursor = null, append = false, silent = silent)
    }

    fun searchHistory(search: String) {
        val query = search.trim()
        val snapshot = _state.value
        // Repeating the same trimmed query is skipped only when results are present. An empty list
        // is fetched again.
        if (query == snapshot.historySearchQuery && snapshot.recentRecords.isNotEmpty()) {
            return
        }
        loadHistoryPage(query, cursor = null, append = false, silent = true)
    }

    fun loadMoreHistory() {
        val snapshot = _state.value
        val cursor = snapshot.historyNextCursor
        // Paging needs a server cursor and no load in progress, so a tap during loading is
        // ignored.
        if (cursor != null && !snapshot.historyLoading && !snapshot.historyLoadingMore) {
            loadHistoryPage(snapshot.historySearchQuery, cursor, append = true, silent = true)
        }
    }

    private fun loadHistoryPage(search: String, cursor: String?, append: Boolean, silent: Boolean) {
        val snapshot = _state.value
        // && binds tighter than ||, so a missing session always stops here, but the busy check
        // applies only to appends. A fresh load may start while another is in flight, and the
        // request id then drops the older result.
        if (snapshot.userSession == null || append && (snapshot.historyLoading || snapshot.historyLoadingMore)) {
            return
        }
        // Appending keeps the current request id so the next page still belongs to the same listing.
        if (!append) {
            // A fresh listing bumps the id, so any page still in flight from the previous listing
            // or query is ignored when it lands.
            historyRequestId += 1
        }
        val requestId = historyRequestId
        val workToken = accountWorkCoordinator.currentToken()
        updateAccountState(workToken) {
            it.copy(
                message = when {
                    // The recovery warning replaces the message even for silent refreshes.
                    it.localOutboxRecoveryRequired ->
                        "Secure local recordings need recovery. Do not clear app data; open Account and recheck local storage."
                    silent -> it.message
                    else -> "Refreshing saved work..."
                },
                historySearchQuery = search,
                historyLoading = !append,
                historyLoadingMore = append,
                historyError = null,
            )
        }
        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { accessToken ->
                    processingApi.historyPage(
                        accessToken = accessToken,
                        cursor = cursor,
                        search = search,
                    )
                }
            }.onSuccess { page ->
                if (isAccountCurrent(workToken) && requestId == historyRequestId) {
                    updateAccountState(workToken) { state ->
                        val localItems = pendingLocalHistory(workToken.expectedUserId.orEmpty(), search)
                        // distinctBy keeps the first occurrence, so a local record wins over a
                        // server item with the same id. Appends reuse the current list, which
                        // already holds the local items from the fresh load.
                        val records = if (append) {
                            (state.recentRecords + page.items).distinctBy { it.id }
                        } else {
                            (localItems + page.items).distinctBy { it.id }
                        }
                        state.replaceRecentRecords(records).copy(
                            message = when {
                                state.localOutboxRecoveryRequired ->
                                    "Secure local recordings need recovery. Do not clear app data; open Account and recheck local storage."
                                silent -> state.message
                                else -> "Saved work refreshed"
                            },
                            historyNextCursor = page.nextCursor,
                            historyLoading = false,
                            historyLoadingMore = false,
                            historyError = null,
                        )
                    }
                }
            }.onFailure { error ->
                if (isAccountCurrent(workToken) && requestId == historyRequestId) {
                    updateAccountState(workToken) { state ->
                        state.copy(
                            message = if (silent) state.message else "Could not refresh saved work: ${error.message}",
                            historyLoading = false,
                            historyLoadingMore = false,
                            historyError = error.message ?: "Could not refresh saved work",
                        )
                    }
                }
            }
        }
    }

    fun saveTypedNote(
        targetNoteId: String?,
        title: String,
        body: String,
        onSaved: () -> Unit = {},
    ) {
        val snapshot = _state.value
        if (snapshot.userSession == null) {
            _state.update { it.copy(status = SessionStatus.ERROR, message = "Session expired") }
            return
        }
        if (body.isBlank()) {
            _state.update { it.copy(message = "Type a note before saving") }
            return
        }
        // This check reads the pre-launch snapshot. The saving flag itself is set inside the
        // launched work.
        if (snapshot.typedNoteSaving) {
            return
        }
        val workToken = accountWorkCoordinator.currentToken()
        launchAccountWork(workToken) {
            runCatching {
                updateAccountState(workToken) {
                    it.withTypedNoteSaving(true).copy(message = "Saving typed note...")
                }
                authenticatedAccountRequest(workToken) { accessToken ->
                    if (targetNoteId == null) {
                        processingApi.createTypedNote(
                            accessToken = accessToken,
                            name = title,
                            body = body,
                            workspaceId = snapshot.userSession!!.workspaceId,
                        )
                    } else {
                        processingApi.updateNote(
                            accessToken = accessToken,
                            noteId = targetNoteId,
                            name = title,
                            body = body,
                        )
                    }
                }
            }.onSuccess {
                if (isAccountCurrent(workToken)) {
                    updateAccountState(workToken) {
                        it.withTypedNoteSaving(false).copy(message = "Typed note saved")
                    }
                    // The callback and the follow-up refresh run only if the account that started
                    // the save is still current.
                    onSaved()
                    refreshNotes(silent = true)
                }
            }.onFailure { error ->
                if (isAccountCurrent(workToken)) {
                    updateAccountState(workToken) {
                        it.withTypedNoteSaving(false).copy(message = "Typed note failed: ${error.message}")
                    }
                }
            }
        }
    }

    private fun pendingLocalHistory(userId: String, search: String?): List<MobileHistoryItem> {
        // A null, empty or whitespace-only search means no filtering. Otherwise matching is a
        // case-insensitive substring test across the listed fields.
        val query = search?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val records = outbox.value
            .asSequence()
            .filter { it.userId == userId && !it.shareConfirmed && it.state.name in ACTIVE_SHARE_STATES }
            .filter { record ->
                if (query == null) {
                    true
                } else {
                    listOf(
                        record.recordingId,
                        record.displayName,
                        record.audioFileName,
                        record.mimeType,
                        record.state.name,
                    ).any { it.lowercase().contains(query) }
                }
            }
            .sortedByDescending { it.stoppedAtMs }
            .take(MAX_HISTORY_ITEMS)
            .map(::localHistoryItem)
            .toList()

        // If two records share a recordingId, the one stopped most recently is kept.
        return records.distinctBy { it.id }
    }

    private fun localHistoryItem(record: LocalRecordingRecord): MobileHistoryItem {
        val state = record.state.uiMessage
        return MobileHistoryItem(
            id = record.recordingId,
            name = record.displayName,
            status = state,
            displayState = state.mobileDisplayState(),
            recordedAt = record.stoppedAtMs,
            durationSeconds = (record.durationMs / 1000L).toInt(),
            chunkCount = 0,
            cleanupStatus = state.mobileCleanupState(),
            transcriptAvailable = false,
            error = localOutboxIssue(record)?.takeIf { record.state == OutboxItemState.NEEDS_RETRY },
            updatedAt = record.stoppedAtMs,
            progressPercent = 0.0,
            accountState = record.state,
            syncStatus = "Local recording waiting for sync",
            localOnly = true,
            createdAtMs = record.stoppedAtMs,
        )
    }

}

private fun String.mobileDisplayState(): RecordingDisplayState {
    val lower = lowercase()
    // Only these exact strings map to a specific state. Any other string falls through to PENDING.
    return when (this) {
        "UPLOADING" -> RecordingDisplayState.UPLOADING
        "UPLOADED" -> RecordingDisplayState.TRANSCRIBING
        "FAILED" -> RecordingDisplayState.FAILED
        "COMPLETE" -> when {
            lower.contains("transcribing") -> RecordingDisplayState.TRANSCRIBING
            lower.contains("retry") || lower.contains("failed") -> RecordingDisplayState.FAILED
            lower.contains("upload") -> RecordingDisplayState.UPLOADING
            else -> RecordingDisplayState.COMPLETE
        }
        "NEEDS_RETRY" -> RecordingDisplayState.RETRYING
        else -> RecordingDisplayState.PENDING
    }
}

private fun String.mobileCleanupState(): String {
    val lower = lowercase()
    // Order matters: failure markers win over processing, processing over upload, and upload over
    // completion. Upper-case markers are matched exactly, and lower-case ones against the
    // lowercased text.
    return when {
        "NEEDS_RETRY" in this || "failed" in lower -> "failed"
        "RUNNING" in this || "transcribing" in lower || "stitching" in lower -> "processing"
        "UPLOADED" in this || "UPLOADING" in this || "upload" in lower -> "pending"
        "not_started" in this || "complete" in lower || "completed" in lower -> "complete"
        else -> "pending"
    }
}

fun OutboxItemState.redesignLabel(): String =
    when (this) {
        OutboxItemState.UPLOADING -> "Uploading"
        OutboxItemState.UPLOADED -> "Processing"
        OutboxItemState.TRANSCRIBING -> "Processing"
        OutboxItemState.CLEANING -> "Processing"
        OutboxItemState.SECTIONING -> "Processing"
        OutboxItemState.NEEDS_RETRY -> "Failed"
        OutboxItemState.CANCELLED -> "Cancelled"
        OutboxItemState.ARCHIVED -> "Complete"
        OutboxItemState.COMPLETE -> "Complete"
        OutboxItemState.FAILED -> "Failed"
        // All four pre-upload local states share one label, and ARCHIVED is shown as Complete.
        OutboxItemState.PENDING_NETWORK -> "Saved locally"
        OutboxItemState.LOCATION_PENDING -> "Saved locally"
        OutboxItemState.SHARING -> "Saved locally"
        OutboxItemState.FAILED_SAVED_LOCALLY -> "Saved locally"
    }
