package com.solvozo.app

import android.app.Application
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Orchestrates authentication, recording, transcript persistence, and notes.
 */
class FieldSessionManager(
    private val application: Application,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs. Main.immediate runs
     * state updates on the main thread without an extra dispatch when the caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val authStore = SecureAuthStore(application)
    private val audioCapture = AudioCapture(application)
    private val assistantJobCoordinator = AssistantJobCoordinator()
    private val autoInsightBudget = AssistantAutoInsightBudget()
    private val accountWorkCoordinator = AccountWorkCoordinator()

    private var transcriptionClient: TranscriptionEngine? = null

    private val _state = MutableStateFlow(
        FieldUiState(
            baseUrl = "",
            status = SessionStatus.CONNECTING,
            errorMessage = "Restoring secure session...",
            settings = authStore.loadSettings(),
        ),
    )
    val state: StateFlow<FieldUiState> = _state

    private enum class AssistantInsightRequestOutcome {
        STARTED,
        DECLINED,
        AUTO_IN_FLIGHT,
        AUTO_COOLDOWN,
        AUTO_EXHAUSTED,
    }

    /**
     * Every decline path for a manual request writes a message to the UI, while automatic requests
     * that stop at the in-flight check or the budget return quietly. Checks run against one
     * captured snapshot, so all of them see the same state.
     */
    private fun requestAssistantInsight(isAutomatic: Boolean): AssistantInsightRequestOutcome {
        val capturedState = _state.value
        val mode = capturedState.mode
        val workspace = capturedState.workspace(mode)
        val fullTranscript = workspace.fullTranscript
        if (mode == RecordingMode.MEETING &&
            !capturedState.settings.meetingInsightsEnabled
        ) {
            _state.update {
                it.copy(errorMessage = "Meeting insights are off in settings")
            }
            return AssistantInsightRequestOutcome.DECLINED
        }
        if (capturedState.status != SessionStatus.RECORDING) {
            _state.update {
                it.copy(errorMessage = "Assistant is available while recording")
            }
            return AssistantInsightRequestOutcome.DECLINED
        }
        val userSession = capturedState.userSession
        // With 39 characters of transcript the request is declined, and with 40 it proceeds.
        if (userSession == null || fullTranscript.length < 40) {
            _state.update {
                it.copy(errorMessage = "Need more transcript before analysis")
            }
            return AssistantInsightRequestOutcome.DECLINED
        }
        // This runs before the budget reservation, so an automatic request that arrives while
        // analysis is already running does not use up an automatic slot.
        if (capturedState.assistantAnalyzing) {
            return if (isAutomatic) {
                AssistantInsightRequestOutcome.AUTO_IN_FLIGHT
            } else {
                AssistantInsightRequestOutcome.DECLINED
            }
        }
        if (isAutomatic) {
            when (autoInsightBudget.tryReserve(SystemClock.elapsedRealtime())) {
                AutoInsightReservation.RESERVED -> Unit
                AutoInsightReservation.IN_FLIGHT -> {
                    return AssistantInsightRequestOutcome.AUTO_IN_FLIGHT
                }
                AutoInsightReservation.COOLDOWN -> {
                    return AssistantInsightRequestOutcome.AUTO_COOLDOWN
                }
                AutoInsightReservation.EXHAUSTED -> {
                    return AssistantInsightRequestOutcome.AUTO_EXHAUSTED
                }
            }
        }
        // The flag is set before the job starts, so a second request sees it and is turned away.
        _state.update {
            it.copy(
                errorMessage = "Meeting Assistant is analyzing...",
                assistantAnalyzing = true,
            )
        }
        // The generation is read before the job is created and is passed to it, so the job carries
        // the generation it was started under. stopActiveSession calls beginSession on the same
        // coordinator.
        val operationGeneration = assistantJobCoordinator.currentGeneration()
        val userId = userSession.userId
        // Started lazily so the job is tracked before it can run.
        val assistantJob = scope.launch(start = CoroutineStart.LAZY) {
            runAssistantInsight(
                capturedState,
                userId,
                fullTranscript,
                workspace,
                isAutomatic,
                operationGeneration,
                mode,
            )
        }
        assistantJobCoordinator.track(operationGeneration, assistantJob)
        assistantJob.start()
        return AssistantInsightRequestOutcome.STARTED
    }

    fun refreshStyles() {
        val capturedState = _state.value
        if (capturedState.userSession == null) return
        // Stops a second load while one is still running.
        if (capturedState.stylesLoading) return
        val workToken = accountWorkCoordinator.currentToken()
        updateAccountState(workToken) { it.copy(stylesLoading = true, stylesError = null) }
        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { token ->
                    loadStylesRequest(capturedState, token)
                }
            }.onSuccess { styles ->
                if (!isAccountCurrent(workToken)) return@launchAccountWork
                // The selection is resolved against the current settings, not the captured ones,
                // so settings changed during the request are not lost.
                val currentState = _state.value
                val style = SummaryStyleSelection.resolve(currentState.settings, styles)
                val updatedSettings = style?.let { selectedStyle ->
                    currentState.settings.copy(
                        styleId = selectedStyle.id,
                        styleName = selectedStyle.name,
                        stylePrompt = selectedStyle.prompt,
                    )
                } ?: currentState.settings
                // The settings are persisted before being published, so the stored copy never lags
                // behind the UI.
                authStore.saveSettings(updatedSettings)
                updateAccountState(workToken) {
                    it.copy(
                        settings = updatedSettings,
                        styles = styles,
                        stylesLoading = false,
                        stylesError = null,
                    )
                }
            }.onFailure { error ->
                if (!isAccountCurrent(workToken)) return@launchAccountWork
                updateAccountState(workToken) {
                    it.copy(
                        stylesLoading = false,
                        stylesError = MobileNetworkRecovery.stylesLoadMessage(error),
                    )
                }
            }
        }
    }

    fun stopActiveSession() {
        assistantJobCoordinator.beginSession()
        audioCapture.stop()
        transcriptionClient?.disconnect()
        transcriptionClient = null
        RecordingForegroundService.stop(application)
        // An error or idle status stays as it is; any other status returns to idle.
        _state.update {
            // assistantAnalyzing is cleared in both branches, so a stopped session never shows a
            // running analysis.
            if (it.status != SessionStatus.ERROR && it.status != SessionStatus.IDLE) {
                it.copy(status = SessionStatus.IDLE, assistantAnalyzing = false)
            } else {
                it.copy(assistantAnalyzing = false)
            }
        }
    }

    fun recoverDraftAndSave() {
        val capturedState = _state.value
        val userSession = capturedState.userSession ?: return
        // A draft that does not belong to the signed-in user yields null, and nothing is saved.
        val draft = RecordingDraftPolicy.forUser(
            draft = capturedState.recoveredDraft,
            userId = userSession.userId,
        ) ?: return
        val workToken = accountWorkCoordinator.currentToken()
        if (!isAccountCurrent(workToken)) return
        // recoveredDraft is cleared right away so the recovery prompt disappears while the save
        // runs. It is restored if the save fails.
        updateAccountState(workToken) {
            it.copy(
                status = SessionStatus.SAVING,
                mode = draft.mode,
                errorMessage = "Saving recovered transcript...",
                recoveredDraft = null,
            ).replaceWorkspace(
                draft.mode,
                RecordingWorkspaceState(
                    title = draft.title,
                    language = draft.language,
                    noteTargetId = draft.noteTargetId,
                    segments = listOf(TranscriptSegment(text = draft.confirmedTranscript)),
                    insights = draft.insights,
                    summary = draft.summary,
                    startedAtMs = draft.startedAtMs,
                ),
            )
        }
        // The stored draft is only cleared once the save has succeeded.
        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { token ->
                    saveDraftRequest(capturedState, userSession, draft, token)
                }
            }.onSuccess { noteId ->
                if (!isAccountCurrent(workToken)) return@launchAccountWork
                authStore.clearRecordingDraftForUser(userSession.userId)
                updateAccountState(workToken) { currentState ->
                    val withNote = currentState.updateWorkspace(draft.mode) {
                        // A blank note id is stored as null.
                        it.copy(pendingNote = noteId.takeIf(String::isNotBlank))
                    }
                    val saved = if (draft.mode == RecordingMode.QUICK_NOTE) {
                        withNote.addSavedQuickNote(
                            SavedQuickNote(
                                title = draft.title,
                                rawTranscript = draft.confirmedTranscript,
                                transcript = draft.summary ?: draft.confirmedTranscript,
                                noteId = noteId.takeIf(String::isNotBlank),
                            ),
                        )
                    } else {
                        withNote
                    }
                    saved.copy(
                        status = SessionStatus.IDLE,
                        errorMessage = "Recovered transcript saved",
                    )
                }
                refreshHistory(silent = true)
                if (draft.mode == RecordingMode.QUICK_NOTE) refreshNotes(silent = true)
            }.onFailure { error ->
                if (!isAccountCurrent(workToken)) return@launchAccountWork
                updateAccountState(workToken) {
                    it.copy(
                        status = SessionStatus.ERROR,
                        errorMessage = "Recovered transcript kept, but save failed: ${error.message}",
                        recoveredDraft = draft,
                    )
                }
            }
        }
    }

    fun discardRecoveredDraft() {
        val userSession = _state.value.userSession ?: return
        val workToken = accountWorkCoordinator.currentToken()
        if (!isAccountCurrent(workToken)) return
        // The stored draft is removed before the UI forgets it.
        authStore.clearRecordingDraftForUser(userSession.userId)
        updateAccountState(workToken) {
            it.copy(
                errorMessage = "Unfinished transcript discarded",
                recoveredDraft = null,
            )
        }
    }

    private fun handleTranscriptionError(message: String) {
        val workspace = _state.value.workspace(_state.value.mode)
        when (RecordingErrorRecoveryPolicy.actionFor(workspace)) {
            ErrorRecoveryAction.FINALIZE_CONFIRMED_TRANSCRIPT -> {
                stopAndFinalize(
                    stopMessage = "Transcription interrupted. Saving confirmed speech...",
                    confirmedTranscriptOnly = true,
                )
            }
            ErrorRecoveryAction.STOP_WITHOUT_SAVE -> {
                _state.update {
                    it.copy(
                        status = SessionStatus.ERROR,
                        errorMessage = message,
                    )
                }
                stopActiveSession()
            }
        }
    }

    internal fun clearLocalSession() {
        authStore.clearSession()
        _state.value = FieldUiState(
            baseUrl = authStore.loadSettings().baseUrl,
            errorMessage = "Signed out",
            settings = authStore.loadSettings(),
        )
    }

    /**
     * Moves local UI from any previous account to a fresh "connecting" state
     * before a new authentication attempt can return. This prevents stale
     * account data while login is clearing/checking the old session.
     */
    private fun beginAuthenticationAttempt(message: String): AccountWorkToken {
        // The account token is switched first, so work started for the previous account fails its
        // isAccountCurrent check.
        val workToken = accountWorkCoordinator.transitionTo(null)
        authStore.clearSession()
        val settings = authStore.loadSettings()
        // The state is replaced wholesale rather than copied, so no field from the previous
        // account carries over.
        _state.value = FieldUiState(
            baseUrl = settings.baseUrl,
            status = SessionStatus.CONNECTING,
            errorMessage = message,
            settings = settings,
        )
        return workToken
    }

    companion object
}
