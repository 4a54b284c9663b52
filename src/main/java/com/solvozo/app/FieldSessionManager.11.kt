package com.solvozo.app

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FieldSessionManager(
    context: Context,
    private val scope: CoroutineScope,
    private val authStore: SecureAuthStore,
    private val apiClient: FieldApiClient,
    private val audioRuntimeProvider: () -> FieldAudioRuntime,
    runtimeGeneration: Int = OperationGeneration.UNBOUND,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val localSttModelManager: LocalSttModelManager = LocalSttModelManager(context),
    private val localRecordingOutbox: LocalRecordingOutbox = LocalRecordingOutbox.fromContext(context),
    private val localRecordingSyncer: LocalRecordingSyncer = LocalRecordingSyncer(
        context = context,
        authStore = authStore,
        apiClient = apiClient,
        audioRuntime = object : LocalAudioRuntime {
            /**
             * The provider is called on every call instead of once at construction, so each
             * request goes to whatever runtime the provider returns at that moment.
             */
            override suspend fun uploadRecording(
                baseUrl: String,
                session: UserSession,
                audioFile: File,
                clientRecordingId: String,
                fileName: String,
                createdAtEpochMillis: Long,
                localDurationMs: Long?,
                accountWorkToken: AccountWorkToken?,
            ): LocalRecordingUploadResult = audioRuntimeProvider().uploadRecording(
                baseUrl = baseUrl,
                session = session,
                audioFile = audioFile,
                clientRecordingId = clientRecordingId,
                fileName = fileName,
                createdAtEpochMillis = createdAtEpochMillis,
                localDurationMs = localDurationMs,
                accountWorkToken = accountWorkToken,
            )

            override suspend fun transcribeRecording(
                baseUrl: String,
                session: UserSession,
                sessionId: String,
                compliancePreferences: DeletionPreferences,
                accountWorkToken: AccountWorkToken?,
            ): List<TranscriptSegment> = audioRuntimeProvider().transcribeRecording(
                baseUrl = baseUrl,
                session = session,
                sessionId = sessionId,
                compliancePreferences = compliancePreferences,
                accountWorkToken = accountWorkToken,
            )

            override suspend fun syncLocalAudio(
                baseUrl: String,
                session: UserSession,
                sessionId: String,
                audioFile: File,
                localDurationMs: Long?,
                accountWorkToken: AccountWorkToken?,
            ): AudioSourceManifest = audioRuntimeProvider().syncLocalAudio(
                baseUrl = baseUrl,
                session = session,
                sessionId = sessionId,
                audioFile = audioFile,
                localDurationMs = localDurationMs,
                accountWorkToken = accountWorkToken,
            )
        },
    ),
    private val localRecordingSyncScheduler: LocalRecordingSyncScheduler = LocalRecordingSyncScheduler.from(context),
    private val encryptedCacheStore: EncryptedReadCacheStore = EncryptedReadCacheStore(context),
    private val mediaDeletionQueue: PrivateMediaDeletionQueue = PrivateMediaDeletionQueue(context),
    private val pinnedChatStore: PinnedChatStore = PinnedChatStore(context),
    private val noteFeedCoordinator: NoteFeedSessionCoordinator = NoteFeedSessionCoordinator(),
) {
    // This is the step added to nextAutoInsightWordCount after each automatic insight starts.
    private var activeAutoInsightWordThreshold = 0

    // Transcript word count at which the next automatic assistant insight is requested.
    private var nextAutoInsightWordCount = 0

    private val accountWorkCoordinator = AccountWorkCoordinator(scope, runtimeGeneration)
    private val sessionCoordinator = AuthSessionCoordinator(
        authStore = authStore,
        apiClient = apiClient,
        scope = scope,
    )
    private val _state = MutableStateFlow(
        FieldUiState(
            baseUrl = authStore.loadSettings().baseUrl,
            status = SessionStatus.LOADING,
            message = "Preparing local insights and your saved-note library.",
            settings = authStore.loadSettings(),
            historyItems = emptyList(),
            localSttState = localSttModelManager.currentState(),
        ),
    )
    val state: StateFlow<FieldUiState> = _state

    private fun completeAuthentication(transitionToken: AccountWorkToken, session: UserSession) {
        // A stale transition is dropped before the session is persisted. If binding then returns
        // null, nothing from this sign-in reaches the UI state.
        if (!accountWorkCoordinator.isCurrent(transitionToken)) return
        authStore.saveSession(session)
        val workToken = accountWorkCoordinator.bindAuthenticatedUser(transitionToken, session.userId) ?: return
        val settings = authStore.loadSettings()
        // A failing outbox must not block sign-in. The user sees a recovery message, an empty
        // history and the localStorageUnavailable flag instead.
        val localRecordings = runCatching { localRecordingOutbox.allForUser(session.userId) }
        _state.value = FieldUiState(
            userSession = session,
            baseUrl = settings.baseUrl,
            status = SessionStatus.IDLE,
            message = if (localRecordings.isFailure) {
                "Secure local recordings need recovery. Do not clear app data; open Account and recheck local storage."
            } else {
                "Signed in as ${session.email}"
            },
            settings = settings,
            historyItems = localRecordings.getOrDefault(emptyList()).map { it.toHistoryItem() },
            localStorageUnavailable = localRecordings.isFailure,
            meetingRecordingDraft = RecordingDraftPolicy.forUser(authStore.loadRecordingDraft(), session.userId),
            localSttState = localSttModelManager.currentState(),
        )
        // The state was just replaced. If another transition superseded this token meanwhile, the
        // sync, refresh and style loads for the old user are skipped.
        if (!accountWorkCoordinator.isCurrent(workToken)) return
        localRecordingSyncScheduler.enqueue()
        refreshHistory(silent = true)
        refreshNotes(silent = true)
        refreshStyles()
    }

    // A failure from a superseded sign-in attempt does not overwrite the current status.
    private fun updateAuthenticationFailure(transitionToken: AccountWorkToken, message: String) {
        if (!accountWorkCoordinator.isCurrent(transitionToken)) return
        _state.update { it.copy(status = SessionStatus.ERROR, message = message) }
    }

    private fun launchAccountWork(
        workToken: AccountWorkToken,
        block: suspend () -> Unit,
    ): Job {
        // The job is created lazily so it is registered with the coordinator before it starts.
        // Otherwise an account switch could cancel the tracked work before this job is recorded,
        // and the job would run unchecked.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            block()
        }
        accountWorkCoordinator.track(workToken, job)
        job.start()
        return job
    }

    private fun isAccountCurrent(workToken: AccountWorkToken): Boolean {
        // A token with no expected user is never current, so account-scoped updates and requests
        // are refused.
        val expectedUserId = workToken.expectedUserId ?: return false
        return accountWorkCoordinator.isCurrent(workToken) &&
            _state.value.userSession?.userId == expectedUserId
    }

    private fun updateAccountState(
        workToken: AccountWorkToken,
        transform: (FieldUiState) -> FieldUiState,
    ) {
        // Updates for an account that is no longer current are dropped silently.
        if (!isAccountCurrent(workToken)) return
        _state.update(transform)
    }

    // A changed or missing account raises CancellationException so the calling coroutine ends
    // quietly. A different session user raises SessionChangedException instead.
    private suspend fun <T> authenticatedAccountRequest(
        workToken: AccountWorkToken,
        request: suspend (String) -> T,
    ): T {
        val expectedUserId = workToken.expectedUserId
            ?: throw CancellationException("No account")
        if (!isAccountCurrent(workToken)) {
            throw CancellationException("Account changed")
        }
        if (sessionCoordinator.currentSession().userId != expectedUserId) {
            throw SessionChangedException()
        }
        // The account is checked again inside the callback because it may switch between the outer
        // check and the moment the session is handed over.
        return sessionCoordinator.authenticatedRequest(expectedUserId) { session ->
            if (!isAccountCurrent(workToken)) {
                throw CancellationException("Account changed")
            }
            request(session)
        }
    }

    private fun checkpointConfirmedTranscript() {
        val current = _state.value
        val session = current.userSession ?: return
        val workspace = current.workspace(current.mode)
        // A blank transcript is never checkpointed, so an earlier saved draft is not overwritten
        // with nothing.
        if (workspace.fullTranscript.isBlank()) return
        authStore.saveRecordingDraft(
            RecordingDraftPolicy.checkpointWorkspace(
                userId = session.userId,
                mode = current.mode,
                workspace = workspace,
            ),
        )
    }

    private fun handleTranscript(text: String, isFinal: Boolean, confidence: Double?) {
        // The mode is read once, so both the update and the word count use the same workspace even
        // if the mode changes during the call.
        val mode = _state.value.mode
        if (isFinal) {
            _state.update { current ->
                current.updateWorkspace(mode) { workspace ->
                    workspace.copy(
                        transcriptSegments = workspace.transcriptSegments + TranscriptSegment(text = text, confidence = confidence),
                        liveTranscriptPartial = "",
                    )
                }
            }
            checkpointConfirmedTranscript()
            // Words are whitespace runs with blank pieces dropped. For example, "  hi   there "
            // splits into "", "hi", "there", "" and counts 2.
            val wordCount = _state.value.workspace(mode).fullTranscript.split(Regex("\\s+")).count { it.isNotBlank() }
            if (mode == RecordingMode.MEETING &&
                _state.value.settings.meetingInsightsEnabled &&
                wordCount >= nextAutoInsightWordCount
            ) {
                // Automatic insights run only in meeting mode with insights enabled, and only once
                // the count reaches the next threshold.
                when (requestAssistantInsight(isAutomatic = true)) {
                    AssistantInsightRequestOutcome.STARTED -> {
                        // The next trigger moves one threshold further on. For example, a next
                        // count of 200 with a threshold of 200 becomes 400.
                        nextAutoInsightWordCount += activeAutoInsightWordThreshold
                    }
                    AssistantInsightRequestOutcome.AUTO_EXHAUSTED -> {
                        // Int.MAX_VALUE stops further automatic attempts for this recording,
                        // because no word count reaches it.
                        nextAutoInsightWordCount = Int.MAX_VALUE
                        _state.update {
                            it.copy(
                                message = "Automatic assistant limit reached for this recording; Analyze now is still available.",
                                autoInsightExhausted = true,
                            )
                        }
                    }
                    // The target is left unchanged, so the next final segment tries again.
                    AssistantInsightRequestOutcome.DECLINED,
                    AssistantInsightRequestOutcome.AUTO_IN_FLIGHT,
                    AssistantInsightRequestOutcome.AUTO_COOLDOWN,
                    -> Unit
                }
            }
        } else {
            _state.update { current ->
                current.updateWorkspace(mode) { workspace ->
                    workspace.copy(liveTranscriptPartial = text)
                }
            }
        }
    }

    private fun handleAudioLevel(level: AudioLevel) {
        val mode = _state.value.mode
        _state.update { current ->
            current.updateWorkspace(mode) { workspace ->
                workspace.copy(audioLevel = level)
            }
        }
    }

    private fun pendingLocalHistory(userId: String, search: String): List<MobileHistoryItem> {
        val needle = search.trim().lowercase()
        return runCatching {
            // The outbox order is reversed. A blank search keeps every item, matching ignores
            // case, and any outbox failure yields an empty list.
            localRecordingOutbox.allForUser(userId).asReversed().map { it.toHistoryItem() }
                .filter { item ->
                    needle.isBlank() ||
                        item.title.lowercase().contains(needle) ||
                        item.content.lowercase().contains(needle)
                }
        }.getOrDefault(emptyList())
    }

    private enum class AssistantInsightRequestOutcome {
        STARTED, DECLINED, AUTO_IN_FLIGHT, AUTO_COOLDOWN, AUTO_EXHAUSTED
    }

    companion object {
    }
}
