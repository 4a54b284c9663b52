package com.solvozo.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FieldSessionManager(
    private val application: Application,
    private val authStore: SecureAuthStore,
    private val backendClient: BackendClient,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs state
     * updates inline when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var historyRequestId = 0L
    private var notesRequestId = 0L
    private var transcriptionClient: TranscriptionEngine? = null
    private val audioCapture = AudioCapture(application)
    private val localSttModelManager = LocalSttModelManager(application)
    private val localRecordingOutbox = LocalRecordingOutbox(application)
    private val localRecordingSyncScheduler = LocalRecordingSyncScheduler(application)
    private var activeAutoInsightWordThreshold = DEFAULT_AUTO_INSIGHT_WORD_THRESHOLD
    private var nextAutoInsightWordCount = DEFAULT_AUTO_INSIGHT_WORD_THRESHOLD
    private val assistantJobCoordinator = AssistantJobCoordinator()
    private val autoInsightBudget = AssistantAutoInsightBudget()
    private val recordingFinalizationGate = RecordingFinalizationGate()
    @Volatile private var activeSpeechProvider = "android"
    private val logoutCoordinator = LogoutCoordinator()

    /**
     * Read once at construction. The same snapshot seeds the state, the account coordinator and
     * the outbox lookup, so all three agree on the user.
     */
    private val restoredSession = authStore.loadSession()
    private val restoredLocalOutbox = restoredSession?.let {
        // A storage failure here is caught instead of crashing construction. It surfaces below as
        // storageRecoveryNeeded and the recovery message.
        runCatching { localRecordingOutbox.allForUser(it.userId) }
    }
    private val accountWorkCoordinator = AccountWorkCoordinator(restoredSession?.userId)
    private val _state = MutableStateFlow(
        FieldUiState(
            userSession = restoredSession,
            baseUrl = authStore.loadSettings().baseUrl,
            settings = authStore.loadSettings(),
            recentRecords = restoredLocalOutbox?.getOrNull()
                ?.map(PendingLocalRecording::toHistoryItem)
                .orEmpty(),
            recordingDraft = restoredSession?.let {
                RecordingDraftPolicy.forUser(
                    draft = authStore.loadRecordingDraft(),
                    userId = it.userId,
                )
            },
            localSttDownloadState = localSttModelManager.currentState(),
            storageRecoveryNeeded = restoredLocalOutbox?.isFailure == true,
            statusMessage = if (restoredLocalOutbox?.exceptionOrNull() != null) {
                LOCAL_OUTBOX_RECOVERY_MESSAGE
            } else {
                null
            },
        ),
    )
    val state: StateFlow<FieldUiState> = _state

    private val sessionCoordinator = AuthSessionCoordinator(
        sessionLoader = { authStore.loadSession() },
        sessionSaver = authStore::saveSession,
        refreshSession = { currentSession ->
            backendClient.refreshSession(
                baseUrl = _state.value.settings.baseUrl,
                session = currentSession,
            )
        },
        onSessionRefreshed = { refreshedSession ->
            _state.update {
                it.copy(userSession = refreshedSession)
            }
        },
    )

    /**
     * Runs after every property above, including sessionCoordinator, because initializers execute
     * in declaration order. Background work starts only for a restored session.
     */
    init {
        if (_state.value.userSession != null) {
            localRecordingSyncScheduler.enqueue()
            refreshHistory()
            refreshNotes()
            refreshStyles()
        }
    }

    fun updateSettings(settings: MobileSettings) {
        val current = _state.value
        val sanitized = settings.copy(defaultLanguage = LanguageOptions.sanitize(settings.defaultLanguage))
        // While a recording is in progress, the stored route stays the one in use, so a settings
        // change cannot switch the engine mid-recording.
        val persistedSettings = if (current.isBusy) {
            sanitized.copy(recordingRoute = current.recordingRoute)
        } else {
            sanitized
        }
        authStore.saveSettings(persistedSettings)
        // Reloaded after saving so the state mirrors what the store actually holds, not the
        // caller's copy.
        val loaded = authStore.loadSettings()
        _state.update {
            val updatedWorkspaces = RecordingMode.entries.fold(
                it.copy(
                    baseUrl = loaded.baseUrl,
                    settings = loaded,
                ),
            ) { draft, mode ->
                if (draft.isRecording && draft.mode == mode) {
                    draft
                } else {
                    draft.updateWorkspace(mode) { workspace ->
                        if (workspace.fullTranscript.isBlank()) {
                            workspace.copy(detectedLanguage = loaded.defaultLanguage)
                        } else {
                            workspace
                        }
                    }
                }
            }
            updatedWorkspaces
        }
    }

    fun refreshLocalSttState() {
        _state.update {
            it.copy(localSttDownloadState = localSttModelManager.currentState())
        }
    }

    fun requestLocalSttDownload() {
        val problem = when (localSttModelManager.requestDownload()) {
            LocalSttEligibility.Eligible -> "Offline model download queued"
            LocalSttEligibility.UnsupportedAbi -> "This model requires a 64-bit ARM Android phone"
            LocalSttEligibility.InsufficientMemory -> "This model requires at least 6 GB of device memory"
            LocalSttEligibility.InsufficientStorage -> "Free more storage before downloading this model"
        }
        _state.update {
            it.copy(
                localSttDownloadState = localSttModelManager.currentState(),
                statusMessage = problem,
            )
        }
    }

    fun cancelLocalSttDownload() {
        localSttModelManager.cancelDownload()
        refreshLocalSttState()
    }

    fun deleteLocalSttModel() {
        // Deletion is refused only while the busy session uses the on-device route. Cloud sessions
        // do not depend on the model.
        if (_state.value.isBusy && _state.value.recordingRoute == TranscriptionRoute.ON_DEVICE) {
            _state.update {
                it.copy(statusMessage = "Stop the local recording before deleting its model")
            }
            return
        }
        localSttModelManager.deleteModel()
        _state.update {
            it.copy(
                localSttDownloadState = localSttModelManager.currentState(),
                settings = it.settings.copy(recordingRoute = TranscriptionRoute.MANAGED_CLOUD),
                statusMessage = "Offline model removed",
            )
        }
        authStore.saveSettings(_state.value.settings)
    }

    fun recheckLocalOutboxRecovery() {
        val userId = _state.value.userSession?.userId ?: return
        val recovered = runCatching { localRecordingOutbox.allForUser(userId) }
        _state.update { current ->
            if (recovered.exceptionOrNull() != null) {
                current.copy(
                    storageRecoveryNeeded = true,
                    statusMessage = LOCAL_OUTBOX_RECOVERY_MESSAGE,
                )
            } else {
                // This cannot throw here, because the failure case is handled above.
                val active = recovered.getOrThrow()
                    .map(PendingLocalRecording::toHistoryItem)
                // Outbox entries come first, so distinctBy keeps them over older history items
                // with the same id.
                val merged = active + current.recentRecords
                current.copy(
                    storageRecoveryNeeded = false,
                    recentRecords = merged.distinctBy(MobileHistoryItem::id),
                    statusMessage = "Secure local recording storage is healthy",
                )
            }
        }
    }

    fun logout() {
        // Read before stopActiveSession, so the remote logout uses the session and URL in effect
        // now.
        val session = _state.value.userSession
        val baseUrl = _state.value.settings.baseUrl
        accountWorkCoordinator.transitionTo(null)
        stopActiveSession()
        // With no session there is nothing to revoke remotely, so only local data is cleared.
        if (session == null) {
            clearLocalSession()
            return
        }
        scope.launch {
            logoutCoordinator.logout(
                { backendClient.logout(baseUrl, session) },
                { clearLocalSession() },
            )
        }
    }

    companion object {
        private const val DEFAULT_AUTO_INSIGHT_WORD_THRESHOLD = 300
        private const val DEFAULT_STOP_MESSAGE = "Stopping..."
        private const val LOCAL_OUTBOX_RECOVERY_MESSAGE = "Secure local recordings need recovery. Do not clear app data; open Account and recheck local storage."
    }

}
