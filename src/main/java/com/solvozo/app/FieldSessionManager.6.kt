package com.solvozo.app

import android.app.Application
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class FieldSessionManager(
    private val application: Application,
    private val authStore: SecureAuthStore,
    private val localRecordingOutbox: LocalRecordingOutbox,
    private val localRecordingSyncScheduler: LocalRecordingSyncScheduler
) {

    private val _state = MutableStateFlow(FieldUiState())

    @Volatile
    private var activeSpeechProvider: String? = null

    private val sessionCoordinator = AuthSessionCoordinator(authStore)

    companion object

    private suspend fun finalizeStoppedRecording(
        confirmedTranscriptOnly: Boolean,
        workToken: AccountWorkToken
    ) {
        // workToken ties this work to one account. Every later state write goes through
        // updateAccountState or is preceded by this check.
        if (!isAccountCurrent(workToken)) {
            return
        }
        // The state is read once. Mode, workspace and provider come from this snapshot even if the
        // UI changes while requests suspend.
        val task = _state.value
        val localProvider = activeSpeechProvider
        val activeMode = task.mode
        val editable = task.workspace(activeMode)
        // confirmedTranscriptOnly selects the recovery policy's transcript, and later decides
        // whether the quick-note workspace is reset.
        val transcript = if (confirmedTranscriptOnly) {
            RecordingErrorRecoveryPolicy.transcriptForPersistence(editable)
        } else {
            RecordingFinalizationPolicy.transcriptForPersistence(editable)
        }

        // Nothing is saved, and no draft is written, when the chosen transcript is blank.
        if (transcript.isBlank()) {
            _state.update { it.copy(status = SessionStatus.IDLE, message = "No speech was captured") }
            return
        }
        if (task.userSession == null) {
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    message = "Session expired"
                )
            }
            return
        }
        // With no expected user id the method stops without changing status.
        val userId = workToken.expectedUserId ?: return
        val onDeviceRecording = task.recordingRoute == TranscriptionRoute.ON_DEVICE

        val ai = AiTransformClient(
            task.settings.baseUrl,
            sessionCoordinator,
            task.settings.aiRequestSettings,
            expectedUserId = userId
        )
        var saveMessage: String? = null
        val summary: String? = try {
            // On-device recordings skip the summary while the network is not validated. Setting
            // saveMessage makes a later successful save report "without a summary".
            if (onDeviceRecording && !NetworkAvailability.isValidated(application)) {
                saveMessage = "Offline; generate a summary from Library after reconnecting"
                null
            } else {
                if (activeMode != RecordingMode.QUICK_NOTE &&
                    task.settings.meetingSummariesEnabled
                ) {
                    updateAccountState(workToken) { it.copy(status = SessionStatus.SUMMARIZING, message = "Preparing summary...") }
                    ai.generateMeetingSummary(transcript)
                } else {
                    null
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            saveMessage = cause.message ?: "AI request failed"
            updateAccountState(workToken) { it.copy(message = "Summary unavailable: $saveMessage") }
            null
        }
        // The summary request suspends, so the account may have changed. This check keeps stale
        // results out of another account's state.
        if (!isAccountCurrent(workToken)) return
        updateAccountState(workToken) { state ->
            state.updateWorkspace(activeMode) { it.copy(summary = summary) }
        }

        val savedAt = System.currentTimeMillis()
        val startedAt = editable.startedAtMs ?: savedAt
        // Whole seconds, rounded down: 2,500 ms gives 2. Without startedAtMs this is 0. Only the
        // outbox copy is raised to at least 1.
        val seconds = ((savedAt - startedAt) / 1000).toInt()
        val draft = RecordingDraftPolicy.checkpoint(
            ownerId = userId,
            mode = activeMode,
            title = editable.title,
            language = editable.language,
            transcript = transcript,
            summary = summary,
            insights = editable.assistantInsights,
            targetNoteId = editable.noteTargetId,
            startedAtMs = startedAt,
            updatedAtMs = savedAt
        )
        // One id keys both the outbox entry and the server request. The background sync and the
        // direct save below therefore carry the same saveRequestId.
        val saveRequestId = draft.saveRequestId
        val localRecording = if (onDeviceRecording) {
            PendingLocalRecording(
                localId = saveRequestId,
                ownerId = userId,
                mode = activeMode,
                title = editable.title,
                language = editable.language,
                transcript = transcript,
                summary = summary,
                insights = editable.assistantInsights,
                saveRequestId = saveRequestId,
                createdAt = startedAt,
                updatedAt = savedAt,
                seconds = seconds.coerceAtLeast(1),
                targetNoteId = editable.noteTargetId
            )
        } else {
            null
        }
        // The outbox write happens before any network save. If it throws, the recording is kept as
        // a draft in authStore and no server save is attempted.
        if (localRecording != null) {
            try {
                localRecordingOutbox.upsert(localRecording)
            } catch (cause: Throwable) {
                val offlineDraft = RecordingDraftPolicy.afterSaveFailure(
                    ownerId = userId,
                    mode = activeMode,
                    title = editable.title,
                    language = editable.language,
                    transcript = transcript,
                    summary = summary,
                    insights = editable.assistantInsights,
                    saveRequestId = saveRequestId,
                    targetNoteId = editable.noteTargetId,
                    startedAtMs = startedAt
                )
                authStore.saveRecordingDraft(offlineDraft)
                updateAccountState(workToken) { state ->
                    state.copy(
                        status = SessionStatus.ERROR,
                        message = "Could not secure the offline recording: ${cause.message}",
                        recordingDraft = offlineDraft
                    )
                }
                return
            }
            // The new item is prepended and distinctBy keeps the first match. An older entry with
            // the same id is therefore replaced.
            updateAccountState(workToken) { state ->
                state.copy(
                    recentRecords = (listOf(localRecording.toHistoryItem()) + state.recentRecords)
                        .distinctBy { it.id }
                )
            }
            // Sync is scheduled before the direct save, so the recording is queued for upload even
            // if the save below fails.
            localRecordingSyncScheduler.enqueue()
        }

        val accountSave = runCatching {
            updateAccountState(workToken) { it.copy(status = SessionStatus.SAVING, message = "Saving to SolvoZo...") }
            val save: suspend String.() -> Any = {
                when (activeMode) {
                    RecordingMode.MEETING -> api.createMobileNote(
                        CreateMobileNoteRequest(
                            kind = "note",
                            title = editable.title,
                            language = editable.language,
                            input = transcript,
                            transcription = TranscriptionMetadata(
                                mode = "mobile_stream",
                                aiProviderId = editable.aiProvider,
                                speechProviderId = localProvider.orEmpty().ifEmpty { "android-speech-recognizer" },
                                saveRequestId = saveRequestId,
                                durationSeconds = seconds
                            )
                        )
                    )
                    // Import sends nothing. The save result is Unit, so the id mapping below
                    // yields null and noteTargetId is cleared.
                    RecordingMode.IMPORT -> Unit
                    RecordingMode.QUICK_NOTE -> {
                        // A blank target id is treated as absent and creates a new note instead of
                        // a revision.
                        val targetNoteId = editable.noteTargetId?.ifBlank { null }
                        if (targetNoteId != null) {
                            api.addMobileNoteTranscriptRevision(
                                targetNoteId,
                                AddTranscriptRevisionRequest(
                                    title = editable.title,
                                    language = editable.language,
                                    input = transcript,
                                    transcription = TranscriptionMetadata(
                                        mode = "mobile_stream",
                                        aiProviderId = editable.aiProvider,
                                        speechProviderId = localProvider.orEmpty().ifEmpty { "android-speech-recognizer" },
                                        saveRequestId = saveRequestId,
                                        durationSeconds = seconds
                                    )
                                )
                            )
                        } else {
                            api.createMobileNote(
                                CreateMobileNoteRequest(
                                    kind = "note",
                                    title = editable.title,
                                    language = editable.language,
                                    input = transcript,
                                    transcription = TranscriptionMetadata(
                                        mode = "mobile_stream",
                                        aiProviderId = editable.aiProvider,
                                        speechProviderId = localProvider.orEmpty().ifEmpty { "android-speech-recognizer" },
                                        saveRequestId = saveRequestId,
                                        durationSeconds = seconds
                                    )
                                )
                            )
                        }
                    }
                }
            }
            authenticatedAccountRequest(workToken, save)
        }

        accountSave.onSuccess {
            // These returns are non-local: they leave finalizeStoppedRecording, not just the
            // lambda.
            if (!isAccountCurrent(workToken)) return
            // The server now holds the recording, so the queued copy and any stored draft are
            // dropped.
            localRecording?.let { localRecordingOutbox.remove(it.localId) }
            authStore.clearRecordingDraftForUser(userId)
            updateAccountState(workToken) { state ->
                val savedTranscriptId = when (it) {
                    is MobileNote -> it.id
                    is String -> it.takeIf(String::isNotBlank)
                    else -> null
                }
                var updated = state.updateWorkspace(activeMode) { workspace ->
                    workspace.copy(noteTargetId = savedTranscriptId)
                }
                if (activeMode == RecordingMode.QUICK_NOTE) {
                    val savedTitle = editable.title.ifBlank {
                        FieldDefaults.defaultTitle(RecordingMode.QUICK_NOTE)
                    }
                    updated = updated.addSavedQuickNote(
                        SavedQuickNote(
                            title = savedTitle,
                            transcript = transcript,
                            summaryOrTranscript = summary?.takeIf(String::isNotBlank) ?: transcript,
                            mobileNoteId = savedTranscriptId
                        )
                    )
                    // Depending on confirmedTranscriptOnly, the quick-note workspace starts fresh
                    // with a default title but keeps the language.
                    if (RecordingErrorRecoveryPolicy.shouldResetWorkspaceAfterSave(confirmedTranscriptOnly)) {
                        updated = updated.replaceWorkspace(
                            RecordingMode.QUICK_NOTE,
                            RecordingWorkspaceState(
                                title = FieldDefaults.defaultTitle(RecordingMode.QUICK_NOTE),
                                language = editable.language
                            )
                        )
                    }
                }
                updated.copy(
                    status = SessionStatus.IDLE,
                    message = if (saveMessage == null) {
                        "Saved to SolvoZo"
                    } else {
                        "Saved to SolvoZo without a summary: $saveMessage"
                    }
                )
            }
            refreshHistory(silent = true)
            if (activeMode == RecordingMode.QUICK_NOTE) {
                refreshNotes(silent = true)
            }
        }.onFailure { cause ->
            if (!isAccountCurrent(workToken)) return
            // The outbox still holds this recording. Failure is reported as IDLE and the draft is
            // cleared, leaving upload to the scheduled sync.
            if (localRecording != null) {
                authStore.clearRecordingDraftForUser(userId)
                localRecordingSyncScheduler.enqueue()
                updateAccountState(workToken) {
                    it.copy(
                        status = SessionStatus.IDLE,
                        recordingDraft = null,
                        message = "Saved securely on this phone. SolvoZo will sync it when connected."
                    )
                }
            } else {
                // Without an outbox copy, the transcript survives only as a draft. It keeps the
                // same saveRequestId for a later retry.
                val failedDraft = RecordingDraftPolicy.afterSaveFailure(
                    ownerId = userId,
                    mode = activeMode,
                    title = editable.title,
                    language = editable.language,
                    transcript = transcript,
                    summary = summary,
                    insights = editable.assistantInsights,
                    saveRequestId = saveRequestId,
                    targetNoteId = editable.noteTargetId,
                    startedAtMs = startedAt
                )
                authStore.saveRecordingDraft(failedDraft)
                updateAccountState(workToken) {
                    it.copy(
                        status = SessionStatus.ERROR,
                        recordingDraft = failedDraft,
                        message = "Transcript kept on screen, but save failed: ${cause.message}"
                    )
                }
            }
        }
    }

}
