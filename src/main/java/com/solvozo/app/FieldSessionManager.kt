/*
 * Runs one user's mobile session: sign-in and sign-out, live or on-device recording, saving
 * finished transcripts, and note, history and style requests, all published through one
 * MutableStateFlow of FieldUiState. Every coroutine runs on a main-dispatcher supervisor scope.
 * Account-bound work goes through launchAccountWork with an AccountWorkToken, and its results
 * apply only while isAccountCurrent still matches that token and the signed-in user id. A
 * recording passes through start, where the engine's callbacks open the foreground service and the
 * microphone, then stopAndFinalize, which claims a gate, awaits the last transcript and hands off
 * to finalizeStoppedRecording for the summary, outbox copy and backend save. Request-id counters
 * make newer history and note loads win over slower older ones.
 */
package com.solvozo.app

import android.app.Application
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Orchestrates authentication, recording, transcript persistence, and notes.
 */
class FieldSessionManager internal constructor(
    private val application: Application,
    private val authStore: SecureAuthStore,
    internal val backendClient: BackendClient,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. Main.immediate runs a
     * launched block without a dispatch when the caller is already on the main thread, which is
     * why launches below start lazily when their job must be tracked first.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Bumped per request so results of superseded loads are ignored.
    private var historyRequestId = 0L
    /**
     * Incremented by each refreshNotes call. A result is applied only while the id it captured
     * still equals this field, so a slow older load cannot overwrite a newer one.
     */
    private var notesRequestId = 0L
    /**
     * The engine of the current recording, or null. Every engine callback compares its own client
     * against this field by identity, so events from a stopped or replaced engine are dropped.
     */
    private var transcriptionClient: TranscriptionEngine? = null
    /**
     * One capture instance serves every recording. start opens it once the engine is ready, and
     * stopAndFinalize and stopActiveSession stop it.
     */
    private val audioCapture = AudioCapture(application)
    private val localSttModelManager = LocalSttModelManager(application)
    private val localRecordingOutbox = LocalRecordingOutbox(application)
    /**
     * enqueue is called after sign-in, after a restored session, after a new outbox entry and when
     * a backend save of an outbox recording fails, so unsynced local recordings get another try.
     */
    private val localRecordingSyncScheduler = LocalRecordingSyncScheduler(application)
    /**
     * Set at each start from meetingInsightWordTrigger, clamped to 100..1000. It is the step added
     * to nextAutoInsightWordCount after each started automatic insight.
     */
    private var activeAutoInsightWordThreshold = DEFAULT_AUTO_INSIGHT_WORD_THRESHOLD

    // Transcript word count at which the next automatic assistant insight is requested.
    private var nextAutoInsightWordCount = DEFAULT_AUTO_INSIGHT_WORD_THRESHOLD
    /**
     * Each recording start and stopActiveSession call beginSession on it. Assistant jobs are
     * tracked under the generation read at launch, and stopAndFinalize cancels and awaits them
     * before the transcript is finalized.
     */
    internal val assistantJobCoordinator = AssistantJobCoordinator()
    /**
     * Reset at each start. Automatic insight requests ask it for a reservation using the elapsed
     * realtime clock, and its answer picks the RESERVED, IN_FLIGHT, COOLDOWN or EXHAUSTED path.
     */
    private val autoInsightBudget = AssistantAutoInsightBudget()
    /**
     * stopAndFinalize goes on only when tryClaim accepts the current status. start resets it so
     * the next recording can be claimed again.
     */
    private val recordingFinalizationGate = RecordingFinalizationGate()
    /**
     * Volatile makes a write from a provider callback visible to any thread that reads it later.
     * start resets it to "android", the realtime client's provider event replaces it with the
     * sanitized name, and finalization reads it once before saving.
     */
    @Volatile private var activeSpeechProvider = "android"
    /**
     * Runs the remote part of logout and receives clearLocalSession as its local step.
     */
    private val logoutCoordinator = LogoutCoordinator()

    /**
     * Read once while the object is built. Property initializers run top to bottom, so the outbox
     * result, the account coordinator and the initial state below depend on this line coming
     * first.
     */
    private val restoredSession = authStore.loadSession()
    /**
     * Null when no session was restored. Otherwise it is a Result that holds either that user's
     * outbox recordings or the storage error.
     */
    private val restoredLocalOutbox = restoredSession?.let {
        // A storage failure here is caught instead of crashing construction. It surfaces below as
        // localOutboxRecoveryRequired and the recovery message.
        runCatching { localRecordingOutbox.allForUser(it.userId) }
    }
    /**
     * Starts bound to the restored user id, or to no user. Tokens taken before any sign-in
     * therefore carry that id, and a null id makes isAccountCurrent false.
     */
    private val accountWorkCoordinator = AccountWorkCoordinator(restoredSession?.userId)
    /**
     * The first state is built from storage. Recent records start as only the restored outbox
     * items until refreshHistory adds the server list. A failed outbox read sets
     * localOutboxRecoveryRequired together with the recovery message.
     */
    internal val _state = MutableStateFlow(
        FieldUiState(
            userSession = restoredSession,
            baseUrl = authStore.loadSettings().baseUrl,
            settings = authStore.loadSettings(),
            recentRecords = restoredLocalOutbox?.getOrNull()
                ?.map(PendingLocalRecording::toHistoryItem)
                .orEmpty(),
            recoveredDraft = restoredSession?.let {
                // forUser keeps the stored draft only when it belongs to the restored user. With
                // no restored session, recoveredDraft stays null.
                RecordingDraftPolicy.forUser(
                    draft = authStore.loadRecordingDraft(),
                    expectedUserId = it.userId,
                )
            },
            localSttDownloadState = localSttModelManager.currentState(),
            localOutboxRecoveryRequired = restoredLocalOutbox?.isFailure == true,
            message = if (restoredLocalOutbox?.exceptionOrNull() != null) {
                LOCAL_OUTBOX_RECOVERY_MESSAGE
            } else {
                null
            },
        ),
    )
    /**
     * Read-only view for observers. All writes go through _state.
     */
    val state: StateFlow<FieldUiState> = _state

    /**
     * Receives authStore's load and save functions and a refresh call to the backend. The refresh
     * reads the base URL from live state when it runs, not from the settings at construction.
     */
    internal val sessionCoordinator = AuthSessionCoordinator(
        loadSession = { authStore.loadSession() },
        saveSession = authStore::saveSession,
        refreshSession = { currentSession ->
            backendClient.refreshSession(
                baseUrl = _state.value.settings.baseUrl,
                session = currentSession,
            )
        },
        onSessionChanged = { refreshedSession ->
            _state.update {
                // Only userSession changes. Account work tokens and the rest of the state are left
                // as they are.
                it.copy(userSession = refreshedSession)
            }
        },
    )

    /**
     * Runs after every property above is set, so the refresh calls can use the scope and the
     * coordinators. With a restored session it queues outbox sync and starts the history, note and
     * style loads.
     */
    init {
        if (_state.value.userSession != null) {
            localRecordingSyncScheduler.enqueue()
            refreshHistory()
            refreshNotes()
            refreshStyles()
        }
    }

    /**
     * Saves and then reloads the settings, so state holds the stored copy and not the argument.
     * Language is sanitized before saving. After that, the default language is pushed into idle,
     * empty workspaces.
     */
    fun updateSettings(settings: MobileSettings) {
        val current = _state.value
        val sanitized = settings.copy(defaultLanguage = LanguageOptions.sanitize(settings.defaultLanguage))
        // While a session is busy, the saved route is pinned to the route in use. Example:
        // switching to ON_DEVICE during a cloud recording stores the cloud route, and the change
        // is not kept.
        val persistedSettings = if (current.isBusy) {
            sanitized.copy(transcriptionRoute = current.recordingRoute)
        } else {
            sanitized
        }
        authStore.saveSettings(persistedSettings)
        // State is filled from this reloaded copy, not from persistedSettings.
        val loaded = authStore.loadSettings()
        _state.update {
            // Walks every RecordingMode. The workspace being recorded is left alone. Any other
            // workspace with a blank transcript takes the new default language, and workspaces
            // that already hold text keep theirs.
            RecordingMode.entries.fold(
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
                            workspace.copy(language = loaded.defaultLanguage)
                        } else {
                            workspace
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the model manager's current download state into state. Callers use it after any
     * change to the model.
     */
    fun refreshLocalSttState() {
        _state.update {
            it.copy(localSttDownloadState = localSttModelManager.currentState())
        }
    }

    /**
     * The when is an expression without else, so a new LocalSttEligibility value will not compile
     * here until it has a message. The state is refreshed whatever the outcome, so a queued
     * download shows at once.
     */
    fun requestLocalSttDownload() {
        val message = when (localSttModelManager.requestDownload()) {
            LocalSttEligibility.Eligible -> "Offline model download queued"
            LocalSttEligibility.UnsupportedAbi -> "This model requires a 64-bit ARM Android phone"
            LocalSttEligibility.InsufficientMemory -> "This model requires at least 6 GB of device memory"
            LocalSttEligibility.InsufficientStorage -> "Free more storage before downloading this model"
        }
        _state.update {
            it.copy(
                localSttDownloadState = localSttModelManager.currentState(),
                message = message,
            )
        }
    }

    /**
     * Cancels the download and then shows the manager's new state.
     */
    fun cancelLocalSttDownload() {
        localSttModelManager.cancelDownload()
        refreshLocalSttState()
    }

    /**
     * Refused while an on-device recording is busy, because its engine was given this model
     * directory. After deletion the route falls back to MANAGED_CLOUD in state, and those settings
     * are then saved.
     */
    fun deleteLocalSttModel() {
        if (_state.value.isBusy && _state.value.recordingRoute == TranscriptionRoute.ON_DEVICE) {
            _state.update {
                it.copy(message = "Stop the local recording before deleting its model")
            }
            return
        }
        localSttModelManager.deleteModel()
        _state.update {
            it.copy(
                localSttDownloadState = localSttModelManager.currentState(),
                settings = it.settings.copy(transcriptionRoute = TranscriptionRoute.MANAGED_CLOUD),
                message = "Offline model removed",
            )
        }
        // Saves the settings copy from state after the update, so the route change is stored
        // together with the settings already held there.
        authStore.saveSettings(_state.value.settings)
    }

    /**
     * Needs a signed-in user. A failed read keeps or sets the recovery flag and message. A good
     * read clears the flag and merges the outbox items into the list.
     */
    fun recheckLocalOutboxRecovery() {
        val userId = _state.value.userSession?.userId ?: return
        val recovered = runCatching { localRecordingOutbox.allForUser(userId) }
        _state.update { current ->
            if (recovered.exceptionOrNull() != null) {
                current.copy(
                    localOutboxRecoveryRequired = true,
                    message = LOCAL_OUTBOX_RECOVERY_MESSAGE,
                )
            } else {
                val active = recovered.getOrThrow()
                    .map(PendingLocalRecording::toHistoryItem)
                // Outbox items come first, and distinctBy keeps the first of each id, so a local
                // copy wins over a server item with the same id.
                val merged = active + current.recentRecords
                current.copy(
                    localOutboxRecoveryRequired = false,
                    recentRecords = merged.distinctBy(MobileHistoryItem::id),
                    message = "Secure local recording storage is healthy",
                )
            }
        }
    }

    /**
     * base URL and session are read before anything changes. transitionTo(null) makes every older
     * token stale, so in-flight account work can no longer write state, and then the recording is
     * torn down. Without a session the local data is cleared at once. Otherwise the remote logout
     * runs in the scope.
     */
    fun logout() {
        val session = _state.value.userSession
        val baseUrl = _state.value.settings.baseUrl
        accountWorkCoordinator.transitionTo(null)
        stopActiveSession()
        if (session == null) {
            clearLocalSession()
            return
        }
        scope.launch {
            logoutCoordinator.logout(
                LogoutAction(this@FieldSessionManager, baseUrl, session),
                { clearLocalSession() },
            )
        }
    }

    /**
     * Ignored while a deletion runs, while a session is busy, without a session, or when the
     * current token is stale. Success fully signs the user out on this device. Failure only clears
     * the in-progress flag.
     */
    fun requestAccountDeletion() {
        val snapshot = _state.value
        if (snapshot.accountDeletionInProgress || snapshot.isBusy) return
        val session = snapshot.userSession ?: return
        val workToken = accountWorkCoordinator.currentToken()
        if (!isAccountCurrent(workToken)) return
        // Setting accountDeletionInProgress before the launch makes the first guard reject repeat
        // taps until the request ends.
        updateAccountState(workToken) {
            it.copy(
                accountDeletionInProgress = true,
                message = "Scheduling account deletion...",
            )
        }
        launchAccountWork(workToken) {
            runCatching {
                // This uses the snapshot taken before launch, not live state.
                authenticatedAccountRequest(workToken) { token ->
                    requestAccountDeletion(this@FieldSessionManager, snapshot, token)
                }
            }.onSuccess { message ->
                if (!isAccountCurrent(workToken)) return@launchAccountWork
                // The coordinator leaves the account before the local cleanup, so any other
                // account work still running can no longer write state.
                accountWorkCoordinator.transitionTo(userId = null)
                stopActiveSession()
                authStore.clearRecordingDraftForUser(session.userId)
                // A failed outbox removal does not stop the cleanup. It only changes the final
                // message.
                val encryptedRecordingCleanupFailed = runCatching {
                    localRecordingOutbox.removeForUser(session.userId)
                }.isFailure
                authStore.clearSession()
                val cleanSettings = authStore.loadSettings()
                // State is replaced with a signed-out FieldUiState built from the stored settings,
                // which drops every account field.
                _state.value = FieldUiState(
                    baseUrl = cleanSettings.baseUrl,
                    settings = cleanSettings,
                    message = if (encryptedRecordingCleanupFailed) {
                        "Account scheduled for deletion, but encrypted local recordings could not be removed. Clear SolvoZo app data from Android settings."
                    } else {
                        // A blank server message falls back to the default text.
                        message.ifBlank { "Account scheduled for deletion. You have 30 days to recover it by signing in." }
                    },
                )
            }.onFailure { error ->
                if (!isAccountCurrent(workToken)) return@launchAccountWork
                updateAccountState(workToken) {
                    it.copy(
                        accountDeletionInProgress = false,
                        message = "Account deletion failed: ${error.message}",
                    )
                }
            }
        }
    }

    /**
     * beginAuthenticationAttempt clears the old session and returns a token with no user.
     * completeAuthentication binds that token after success. CancellationException is rethrown, so
     * a cancelled job is not shown as a failed login.
     */
    fun login(email: String, password: String) {
        val baseUrl = _state.value.settings.baseUrl
        val transitionToken = beginAuthenticationAttempt("Signing in...")
        launchAccountWork(transitionToken) {
            try {
                val session = backendClient.login(baseUrl, email, password)
                completeAuthentication(transitionToken, session)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                updateAuthenticationFailure(transitionToken, error.message ?: "Login failed")
            }
        }
    }

    /**
     * Same flow as login, with the backend register call and its own messages.
     */
    fun register(email: String, password: String) {
        val baseUrl = _state.value.settings.baseUrl
        val transitionToken = beginAuthenticationAttempt("Creating account...")
        launchAccountWork(transitionToken) {
            try {
                val session = backendClient.register(baseUrl, email, password)
                completeAuthentication(transitionToken, session)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                updateAuthenticationFailure(transitionToken, error.message ?: "Sign up failed")
            }
        }
    }

    /**
     * Also goes through beginAuthenticationAttempt, so asking for a reset signs out any current
     * user and leaves state signed out.
     */
    fun forgotPassword(email: String) {
        val baseUrl = _state.value.settings.baseUrl
        val transitionToken = beginAuthenticationAttempt("Sending reset email...")
        launchAccountWork(transitionToken) {
            try {
                val message = backendClient.forgotPassword(baseUrl, email)
                // Checked with isCurrent instead of isAccountCurrent. The token carries no user
                // id, and isAccountCurrent returns false for such tokens. A blank server message
                // falls back to the default text.
                if (accountWorkCoordinator.isCurrent(transitionToken)) {
                    _state.update {
                        it.copy(
                            status = SessionStatus.IDLE,
                            message = message.ifBlank { "Password reset email sent" },
                        )
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                updateAuthenticationFailure(transitionToken, error.message ?: "Password reset failed")
            }
        }
    }

    /**
     * Builds the OAuth request, stores its pending part for the callback and returns the URL to
     * open. Any failure, including the store write, becomes an ERROR state and a null result, so
     * the caller opens nothing.
     */
    fun beginGoogleOAuth(): String? {
        return runCatching {
            val request = MobileAuthRoutes.googleOAuthRequest(_state.value.settings.baseUrl)
            authStore.savePendingOAuth(request.pending)
            request.url
        }.getOrElse { error ->
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    message = error.message ?: "Could not start Google sign-in",
                )
            }
            null
        }
    }

    /**
     * Three checks run in order: a pending request must exist, the callback URL must validate
     * against its state, and consuming that state must still return the request. Only then is the
     * code exchanged, with the stored verifier.
     */
    fun handleMobileOAuthCallback(callbackUrl: String) {
        val pending = authStore.loadPendingOAuth()
        if (pending == null) {
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    message = "Google sign-in expired. Please try again.",
                )
            }
            return
        }
        // A null result means the URL failed validation against the pending state. The pending
        // request is left stored in that case.
        val callback = MobileAuthRoutes.validateCallback(callbackUrl, pending.state)
        if (callback == null) {
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    message = "Google sign-in response could not be verified",
                )
            }
            return
        }
        // The pending request is consumed only once, so a replayed callback finds nothing.
        val verifiedPending = authStore.consumePendingOAuth(pending.state)
        if (verifiedPending == null) {
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    message = "Google sign-in expired. Please try again.",
                )
            }
            return
        }
        exchangeMobileCode(callback.code, verifiedPending.codeVerifier)
    }

    /**
     * Same flow as login. The backend exchanges the code and verifier for a session, which
     * completeAuthentication then binds.
     */
    private fun exchangeMobileCode(code: String, codeVerifier: String) {
        val baseUrl = _state.value.settings.baseUrl
        val transitionToken = beginAuthenticationAttempt("Completing Google sign-in...")
        launchAccountWork(transitionToken) {
            try {
                val session = backendClient.exchangeMobileCode(baseUrl, code, codeVerifier)
                completeAuthentication(transitionToken, session)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                updateAuthenticationFailure(transitionToken, error.message ?: "Google sign-in failed")
            }
        }
    }

    /**
     * Checks run in order: route policy, session, busy status, unfinished draft, and the model
     * directory for on-device use. Then the per-recording counters reset, state moves to
     * CONNECTING with a fresh workspace, and an engine is built whose callbacks drive the rest.
     */
    fun start(
        mode: RecordingMode,
        title: String,
        language: String,
        noteTargetId: String? = null,
    ) {
        val current = _state.value
        val session = current.userSession
        // Maps each download status to the readiness the route policy expects. The when has no
        // else, so a new status must be mapped here.
        val readiness = when (current.localSttDownloadState.status) {
            LocalSttDownloadStatus.READY -> LocalSttReadiness.READY
            LocalSttDownloadStatus.QUEUED, LocalSttDownloadStatus.DOWNLOADING ->
                LocalSttReadiness.DOWNLOADING
            LocalSttDownloadStatus.FAILED -> LocalSttReadiness.FAILED
            LocalSttDownloadStatus.NOT_INSTALLED -> LocalSttReadiness.NOT_INSTALLED
        }
        when (
            TranscriptionRoutePolicy.evaluate(
                route = current.settings.transcriptionRoute,
                hasAuthenticatedSession = session != null,
                localReadiness = readiness,
            )
        ) {
            TranscriptionStartDecision.Allowed -> Unit
            TranscriptionStartDecision.SignInRequired -> {
                _state.update { it.copy(status = SessionStatus.ERROR, message = "Sign in first") }
                return
            }
            TranscriptionStartDecision.ModelDownloadRequired -> {
                _state.update {
                    it.copy(status = SessionStatus.ERROR, message = "Download the offline speech model first")
                }
                return
            }
            TranscriptionStartDecision.ModelDownloadInProgress -> {
                _state.update {
                    it.copy(status = SessionStatus.ERROR, message = "Offline speech model is still downloading")
                }
                return
            }
            TranscriptionStartDecision.ModelRepairRequired -> {
                _state.update {
                    it.copy(
                        status = SessionStatus.ERROR,
                        message = "Repair the offline speech model before recording",
                    )
                }
                return
            }
        }
        // Reached when the policy allowed a route without a session. Recording is still refused,
        // because saving needs a user id.
        if (session == null) {
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    message = "Sign in once to sync and protect your local recordings",
                )
            }
            return
        }
        // A busy session is replaced only when it is in ERROR. Any other busy status ignores the
        // call and shows no message.
        if (current.isBusy && current.status != SessionStatus.ERROR) return
        // A draft left for this user blocks new recordings until recoverDraftAndSave or
        // discardRecoveredDraft handles it.
        if (RecordingDraftPolicy.blocksNewRecording(current.recoveredDraft, session.userId)) {
            _state.update { it.copy(message = "Recover or discard the unfinished transcript first") }
            return
        }
        // Captured now and handed to the on-device engine. If the manager no longer returns a
        // directory, start leaves with an error before anything is reset.
        val verifiedLocalModelDirectory =
            if (current.settings.transcriptionRoute == TranscriptionRoute.ON_DEVICE) {
                localSttModelManager.modelDirectory()
                    ?: run {
                        _state.update {
                            it.copy(
                                status = SessionStatus.ERROR,
                                message = "The offline speech model is no longer verified. Repair the download before recording.",
                            )
                        }
                        return
                    }
            } else {
                null
            }
        // A title that isGeneratedTitle accepts is replaced with the mode's default title. Any
        // other title is trimmed.
        val sessionTitle =
            if (FieldDefaults.isGeneratedTitle(mode, title)) {
                FieldDefaults.defaultTitle(mode)
            } else {
                title.trim()
            }
        // A blank language falls back to the default language, and the result is sanitized either
        // way.
        val sessionLanguage = LanguageOptions.sanitize(
            language.ifBlank { current.settings.defaultLanguage },
        )
        val startedAtMillis = System.currentTimeMillis()
        // Example: a trigger of 50 becomes 100 and a trigger of 1500 becomes 1000. The first
        // automatic insight is due once the transcript reaches that many words.
        activeAutoInsightWordThreshold =
            current.settings.meetingInsightWordTrigger.coerceIn(100, 1000)
        nextAutoInsightWordCount = activeAutoInsightWordThreshold
        autoInsightBudget.reset()
        assistantJobCoordinator.beginSession()
        recordingFinalizationGate.reset()
        activeSpeechProvider = "android"

        // During connecting, the message field carries a progress message rather than a failure.
        _state.update {
            // replaceWorkspace drops any earlier workspace for this mode. noteTargetId is kept
            // only for QUICK_NOTE. The assistant flags are cleared for the new recording.
            it.copy(
                status = SessionStatus.CONNECTING,
                mode = mode,
                message = if (current.settings.transcriptionRoute == TranscriptionRoute.ON_DEVICE) {
                    "Loading the offline speech model..."
                } else {
                    "Connecting to live transcription..."
                },
                activeTranscriptionRoute = current.settings.transcriptionRoute,
                assistantAnalyzing = false,
                assistantAutoLimitReached = false,
            ).replaceWorkspace(
                mode,
                RecordingWorkspaceState(
                    title = sessionTitle,
                    language = sessionLanguage,
                    noteTargetId = if (mode == RecordingMode.QUICK_NOTE) noteTargetId else null,
                    startedAtMs = startedAtMillis,
                ),
            )
        }

        // Taken after the state change. With a stale token no engine is built.
        val workToken = accountWorkCoordinator.currentToken()
        if (!isAccountCurrent(workToken)) return
        // lateinit lets the callbacks below refer to the engine. client is assigned further down,
        // before start is called on it.
        lateinit var client: TranscriptionEngine
        // The callbacks read the route from current, a snapshot taken at start, so a settings
        // change during recording does not switch the level meter or the status text.

        // This runs when the engine reports ready. The foreground service has to be running before
        // the microphone opens. A session stopped while it was still connecting opens neither.
        val onStarted: () -> Unit = onStarted@{
            // Drops the ready signal when the account changed or the status has left CONNECTING,
            // for example after a stop.
            if (!isAccountCurrent(workToken) || _state.value.status != SessionStatus.CONNECTING) return@onStarted

            // Start the foreground service before opening the microphone.
            try {
                // A failure to start the service becomes ERROR and disconnects the engine, and the
                // microphone is never opened.
                RecordingForegroundService.start(
                    context = application,
                    title = "SolvoZo ${mode.displayName}",
                )
            } catch (throwable: Throwable) {
                _state.update {
                    it.copy(
                        status = SessionStatus.ERROR,
                        message = throwable.message ?: "Could not start recording service",
                    )
                }
                client.disconnect()
                return@onStarted
            }

            // Open the microphone; a failure to start stops the session.
            runCatching {
                // Each capture callback checks the token and that this engine is still
                // transcriptionClient, so audio and levels from a replaced session are ignored.
                // RECORDING is set only when capture reports it has started.
                audioCapture.start(
                    scope = scope,
                    onStarted = {
                        if (isAccountCurrent(workToken) && transcriptionClient === client) {
                            _state.update {
                                it.copy(
                                    status = SessionStatus.RECORDING,
                                    message = if (current.settings.transcriptionRoute == TranscriptionRoute.ON_DEVICE) {
                                        "Listening offline"
                                    } else {
                                        "Listening"
                                    },
                                )
                            }
                        }
                    },
                    onLevel = { level ->
                        if (isAccountCurrent(workToken) && transcriptionClient === client) {
                            handleAudioLevel(level)
                        }
                    },
                    audioProcessor = if (current.settings.transcriptionRoute == TranscriptionRoute.ON_DEVICE) {
                        { bytes -> bytes }
                    } else {
                        // The cloud route sends audio through boostQuietSpeech. The on-device
                        // route sends the bytes unchanged.
                        AudioLevelMeter::boostQuietSpeech
                    },
                    onChunk = { bytes ->
                        if (isAccountCurrent(workToken) && transcriptionClient === client) {
                            client.sendAudio(bytes)
                        }
                    },
                    onError = { throwable ->
                        if (isAccountCurrent(workToken) && transcriptionClient === client) {
                            _state.update {
                                it.copy(
                                    status = SessionStatus.ERROR,
                                    message = throwable.message ?: "Microphone failed",
                                )
                            }
                            // A microphone error after capture began sets ERROR and tears the
                            // session down without saving.
                            stopActiveSession()
                        }
                    },
                )
            }.onFailure { throwable ->
                _state.update {
                    it.copy(status = SessionStatus.ERROR, message = throwable.message ?: "Microphone failed")
                }
                // A failure thrown by start itself gets the same handling as a later capture
                // error, but without the token and engine checks.
                stopActiveSession()
            }
        }

        // The three callbacks below are shared by both engine types. Each one is ignored unless
        // the account is current and this engine is still the active one.
        val onTranscript: (String, Boolean, Double?) -> Unit = { text, isFinal, confidence ->
            if (isAccountCurrent(workToken) && transcriptionClient === client) {
                handleTranscript(
                    text = text,
                    isFinal = isFinal,
                    confidence = confidence,
                )
            }
        }

        val onError: (String) -> Unit = { message ->
            if (isAccountCurrent(workToken) && transcriptionClient === client) {
                handleTranscriptionError(message)
            }
        }

        // checkNotNull cannot fail here: both this branch and the earlier capture read the route
        // from the same snapshot, so the directory was set whenever the route is ON_DEVICE.
        client = if (current.settings.transcriptionRoute == TranscriptionRoute.ON_DEVICE) {
            OnDeviceSttEngine(
                scope = scope,
                modelDirectory = checkNotNull(verifiedLocalModelDirectory) {
                    "Verified offline model was not captured for the local route"
                },
                onStarted = onStarted,
                onTranscript = onTranscript,
                onError = onError,
            )
        } else {
            // The realtime client gets the session coordinator so it can get a fresh access token.
            // The access token it starts with and the user id come from the session captured at
            // start.
            RealtimeTranscriptionClient(
                baseUrl = current.settings.baseUrl,
                initialToken = session.accessToken,
                userId = session.userId,
                sessionCoordinator = sessionCoordinator,
                scope = scope,
                onStarted = onStarted,
                onProviderResolved = { provider ->
                    if (isAccountCurrent(workToken) && transcriptionClient === client) {
                        // Stored sanitized, and read once when the recording is finalized.
                        activeSpeechProvider = RealtimeSpeechProvider.sanitize(provider)
                    }
                },
                onTranscript = onTranscript,
                onSessionWarning = { message ->
                    if (isAccountCurrent(workToken) && transcriptionClient === client) {
                        // The policy decides from the live status whether a warning replaces the
                        // on-screen message.
                        val surfaceWarning = RealtimeProviderEventPolicy.shouldSurfaceWarning(
                            _state.value.status,
                        )
                        if (surfaceWarning) {
                            _state.update { it.copy(message = message) }
                        }
                    }
                },
                onAutoStopped = { message ->
                    if (isAccountCurrent(workToken) && transcriptionClient === client) {
                        // Given the status and the message, the policy may call stopAndFinalize
                        // with the provider's text as the stop message.
                        RealtimeProviderEventPolicy.handleAutoStop(_state.value.status, message) { text ->
                            stopAndFinalize(text)
                        }
                    }
                },
                onError = onError,
                onDisconnected = {
                    if (isAccountCurrent(workToken) && transcriptionClient === client) {
                        // On a terminal disconnect the policy may finalize through the public stop
                        // path. The status it receives decides what happens.
                        TerminalTranscriptionDisconnectPolicy.handle(
                            _state.value.status,
                            finalize = ::stopAndFinalize,
                        )
                    }
                },
            )
        }
        // Assigned before start, so the identity checks in the callbacks match events from this
        // engine from the first one on.
        transcriptionClient = client
        client.start(
            language = sessionLanguage,
            source = "android",
            title = sessionTitle,
        )
    }

    /**
     * Public stop with the default message. Like the internal overload, it saves the full
     * transcript the finalization policy selects, not only confirmed speech.
     */
    fun stopAndFinalize() {
        stopAndFinalize(DEFAULT_STOP_MESSAGE)
    }

    /**
     * Used by the provider auto-stop path to show a custom stop message.
     */
    internal fun stopAndFinalize(stopMessage: String) {
        stopAndFinalize(stopMessage, false)
    }

    /**
     * If the gate refuses the current status, nothing is stopped. Otherwise state moves to
     * STOPPING, and the microphone and service stop at once on the caller's thread. Waiting for
     * the final transcript and saving run as account work.
     */
    private fun stopAndFinalize(stopMessage: String, confirmedTranscriptOnly: Boolean) {
        val current = _state.value
        if (!recordingFinalizationGate.tryClaim(current.status)) {
            return
        }
        _state.update { stoppingState ->
            stoppingState.copy(
                status = SessionStatus.STOPPING,
                message = stopMessage,
            )
        }
        // Audio stops before the engine is asked for its final transcript, so no further chunks
        // are sent while it finishes.
        audioCapture.stop()
        RecordingForegroundService.stop(application)
        // Captured before the launch, so the coroutine stops this engine even if a newer one is
        // started meanwhile.
        val stoppingTranscriptionClient = transcriptionClient
        val workToken = accountWorkCoordinator.currentToken()
        launchAccountWork(workToken) {
            // Assistant jobs are cancelled and awaited first, so none of them writes insights
            // after finalization reads the workspace.
            assistantJobCoordinator.cancelAndAwait()
            // Wait for the final transcript; if that fails, drop the connection instead.
            val stopResult = runCatching {
                // A missing engine gives a null result. Any thrown error leads to a disconnect, so
                // the connection is closed either way.
                stoppingTranscriptionClient?.stopAndAwaitFinalTranscript()
            }
            if (stopResult.isFailure) {
                stoppingTranscriptionClient?.disconnect()
            }
            // Cleared only if no newer engine replaced it during the wait.
            if (transcriptionClient === stoppingTranscriptionClient) {
                transcriptionClient = null
            }
            // A sign-out during the wait skips saving. The engine is still stopped above.
            if (!isAccountCurrent(workToken)) {
                return@launchAccountWork
            }
            finalizeStoppedRecording(confirmedTranscriptOnly, workToken)
        }
    }

    /**
     * Runs after the engine has stopped. Steps: pick the transcript, leave if it is blank or there
     * is no session, summarize when wanted, checkpoint a draft, secure on-device recordings in the
     * outbox, then save to the backend. Account writes go through updateAccountState, so a
     * sign-out partway through stops further changes.
     */
    private suspend fun finalizeStoppedRecording(
        confirmedTranscriptOnly: Boolean,
        workToken: AccountWorkToken
    ) {
        if (!isAccountCurrent(workToken)) {
            return
        }
        val stoppedState = _state.value
        val stoppedSpeechProvider = activeSpeechProvider
        val activeMode = stoppedState.mode
        val stoppedWorkspace = stoppedState.workspace(activeMode)
        // After a transcription error only confirmed speech is kept, through
        // RecordingErrorRecoveryPolicy. A normal stop uses RecordingFinalizationPolicy. Both read
        // the workspace as it was when finalization began.
        val transcript = if (confirmedTranscriptOnly) {
            RecordingErrorRecoveryPolicy.transcriptForPersistence(stoppedWorkspace)
        } else {
            RecordingFinalizationPolicy.transcriptForPersistence(stoppedWorkspace)
        }

        // Nothing to save: back to IDLE, and no draft is written.
        if (transcript.isBlank()) {
            _state.update { it.copy(status = SessionStatus.IDLE, message = "No speech was captured") }
            return
        }
        // Checks the snapshot, not the token, so a missing session ends in ERROR without saving.
        if (stoppedState.userSession == null) {
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    message = "Session expired"
                )
            }
            return
        }
        // The user id comes from the token, which is the account that isAccountCurrent checked
        // above.
        val userId = workToken.expectedUserId ?: return
        // The route comes from recordingRoute in state, not from the current settings, so a
        // settings change during recording does not change how the result is stored.
        val onDeviceRecording = stoppedState.recordingRoute == TranscriptionRoute.ON_DEVICE

        val ai = AiTransformClient(
            stoppedState.settings.baseUrl,
            sessionCoordinator,
            stoppedState.settings.aiRequestSettings,
            expectedUserId = userId
        )
        var saveMessage: String? = null
        val summary: String? = try {
            // A failed summary sets saveMessage, which makes a later successful save report
            // "without a summary".
            if (activeMode != RecordingMode.QUICK_NOTE &&
                stoppedState.settings.meetingSummariesEnabled
            ) {
                // Quick notes never get a summary here. Other modes get one only when
                // meetingSummariesEnabled is set.
                updateAccountState(workToken) { it.copy(status = SessionStatus.SUMMARIZING, message = "Preparing summary...") }
                ai.generateMeetingSummary(transcript)
            } else {
                null
            }
        } catch (cause: CancellationException) {
            // Rethrown, so a cancelled job stops rather than saving without a summary.
            throw cause
        } catch (cause: Throwable) {
            saveMessage = cause.message ?: "AI request failed"
            updateAccountState(workToken) { it.copy(message = "Summary unavailable: $saveMessage") }
            null
        }
        // Checked again after the summary call, because a sign-out could have happened while it
        // ran.
        if (!isAccountCurrent(workToken)) return
        // Stores the summary, or null, in the stopped mode's workspace before saving.
        updateAccountState(workToken) { state ->
            state.updateWorkspace(activeMode) { it.copy(summary = summary) }
        }

        val savedAt = System.currentTimeMillis()
        val startedAt = stoppedWorkspace.startedAtMs ?: savedAt
        // Whole seconds, rounded down: 2,500 ms gives 2. Without startedAtMs this is 0. The outbox
        // copy and every backend save raise it to at least 1.
        val seconds = ((savedAt - startedAt) / 1000).toInt()
        // The checkpoint provides saveRequestId. The outbox entry, any failure draft and the
        // backend save all use this one id.
        val draft = RecordingDraftPolicy.checkpoint(
            userId = userId,
            mode = activeMode,
            title = stoppedWorkspace.title,
            language = stoppedWorkspace.language,
            confirmedTranscript = transcript,
            summary = summary,
            insights = stoppedWorkspace.assistantInsights,
            noteTargetId = stoppedWorkspace.noteTargetId,
            startedAtMs = startedAt,
            updatedAtMs = savedAt
        )
        val saveRequestId = draft.saveRequestId
        // Only on-device recordings get an outbox entry. Its localId is the save request id.
        val localRecording = if (onDeviceRecording) {
            PendingLocalRecording(
                localId = saveRequestId,
                userId = userId,
                mode = activeMode,
                title = stoppedWorkspace.title,
                language = stoppedWorkspace.language,
                transcript = transcript,
                summary = summary,
                insights = stoppedWorkspace.assistantInsights,
                saveRequestId = saveRequestId,
                startedAtMs = startedAt,
                updatedAtMs = savedAt,
                durationSeconds = seconds.coerceAtLeast(1),
                noteTargetId = stoppedWorkspace.noteTargetId
            )
        } else {
            null
        }
        // On-device recordings are written to the outbox before any network call. If that write
        // fails, a draft is stored and finalization stops in ERROR.
        if (localRecording != null) {
            try {
                localRecordingOutbox.upsert(localRecording)
            } catch (cause: Throwable) {
                val offlineDraft = RecordingDraftPolicy.afterSaveFailure(
                    userId = userId,
                    mode = activeMode,
                    title = stoppedWorkspace.title,
                    language = stoppedWorkspace.language,
                    confirmedTranscript = transcript,
                    summary = summary,
                    insights = stoppedWorkspace.assistantInsights,
                    saveRequestId = saveRequestId,
                    noteTargetId = stoppedWorkspace.noteTargetId,
                    startedAtMs = startedAt
                )
                // The stored draft lets recoverDraftAndSave retry later. State shows it as
                // recoveredDraft.
                authStore.saveRecordingDraft(offlineDraft)
                updateAccountState(workToken) { state ->
                    state.copy(
                        status = SessionStatus.ERROR,
                        message = "Could not secure the offline recording: ${cause.message}",
                        recoveredDraft = offlineDraft
                    )
                }
                return
            }
            // Prepended so the new item comes first. distinctBy keeps the first of each id, so it
            // replaces an older entry with the same id.
            updateAccountState(workToken) { state ->
                state.copy(
                    recentRecords = (listOf(localRecording.toHistoryItem()) + state.recentRecords)
                        .distinctBy { it.id }
                )
            }
            // Queues background sync in case the direct save below fails.
            localRecordingSyncScheduler.enqueue()
        }

        val accountSave = runCatching {
            // The status is set inside runCatching. The save action receives the outbox item or
            // null, the stopped snapshot, the transcript, the shared id, the duration and the
            // provider read before saving.
            updateAccountState(workToken) { it.copy(status = SessionStatus.SAVING, message = "Saving to SolvoZo...") }
            val save = FinalizeStoppedRecordingAction(
                localRecording,
                this@FieldSessionManager,
                stoppedState,
                activeMode,
                stoppedWorkspace,
                transcript,
                saveRequestId,
                seconds,
                summary.orEmpty(),
                stoppedSpeechProvider,
            )
            authenticatedAccountRequest(workToken, save)
        }

        accountSave.onSuccess {
            if (!isAccountCurrent(workToken)) return
            // The outbox copy is removed only after the server save succeeded, and then the draft
            // is cleared.
            localRecording?.let { localRecordingOutbox.remove(it.localId) }
            authStore.clearRecordingDraftForUser(userId)
            // The result type decides the saved id: a MobileNote gives its id, a non-blank String
            // is used as it is, and anything else leaves noteTargetId null.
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
                    val savedTitle = stoppedWorkspace.title.ifBlank {
                        FieldDefaults.defaultTitle(RecordingMode.QUICK_NOTE)
                    }
                    // Quick notes are added to the saved list. cleanText uses the summary when it
                    // is not blank, otherwise the transcript.
                    updated = updated.addSavedQuickNote(
                        SavedQuickNote(
                            title = savedTitle,
                            transcript = transcript,
                            cleanText = summary?.takeIf(String::isNotBlank) ?: transcript,
                            savedTranscriptionId = savedTranscriptId
                        )
                    )
                    // The policy, given whether this was an error-recovery save, decides whether
                    // the quick-note workspace is reset. A reset keeps the language and takes the
                    // default title.
                    if (RecordingErrorRecoveryPolicy.shouldResetWorkspaceAfterSave(confirmedTranscriptOnly)) {
                        updated = updated.replaceWorkspace(
                            RecordingMode.QUICK_NOTE,
                            RecordingWorkspaceState(
                                title = FieldDefaults.defaultTitle(RecordingMode.QUICK_NOTE),
                                language = stoppedWorkspace.language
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
            // Silent reloads pick up the server copy without changing the message. Notes are
            // reloaded only after a quick note.
            refreshHistory(silent = true)
            if (activeMode == RecordingMode.QUICK_NOTE) {
                refreshNotes(silent = true)
            }
        }.onFailure { cause ->
            if (!isAccountCurrent(workToken)) return
            // An on-device recording is still in the outbox, so the draft is cleared, sync is
            // queued again and the user sees IDLE with a saved-locally message.
            if (localRecording != null) {
                authStore.clearRecordingDraftForUser(userId)
                localRecordingSyncScheduler.enqueue()
                updateAccountState(workToken) {
                    it.copy(
                        status = SessionStatus.IDLE,
                        recoveredDraft = null,
                        message = "Saved securely on this phone. SolvoZo will sync it when connected."
                    )
                }
            } else {
                // A cloud recording has no outbox copy, so a draft with the same save request id
                // is stored and the transcript stays on screen in ERROR.
                val failedDraft = RecordingDraftPolicy.afterSaveFailure(
                    userId = userId,
                    mode = activeMode,
                    title = stoppedWorkspace.title,
                    language = stoppedWorkspace.language,
                    confirmedTranscript = transcript,
                    summary = summary,
                    insights = stoppedWorkspace.assistantInsights,
                    saveRequestId = saveRequestId,
                    noteTargetId = stoppedWorkspace.noteTargetId,
                    startedAtMs = startedAt
                )
                authStore.saveRecordingDraft(failedDraft)
                updateAccountState(workToken) {
                    it.copy(
                        status = SessionStatus.ERROR,
                        recoveredDraft = failedDraft,
                        message = "Transcript kept on screen, but save failed: ${cause.message}"
                    )
                }
            }
        }
    }

    /**
     * Does nothing without a session. Each call takes a new request id, and only the call whose id
     * is still newest applies its result. silent keeps the current message, and the loading and
     * error fields are updated either way.
     */
    fun refreshNotes(silent: Boolean = false) {
        val snapshot = _state.value
        if (snapshot.userSession == null) {
            return
        }
        // Incremented before the token is read, so even a call that ends up stale makes older
        // loads obsolete.
        val requestId = ++notesRequestId
        val workToken = accountWorkCoordinator.currentToken()
        updateAccountState(workToken) {
            it.copy(
                message = if (silent) it.message else "Refreshing notes...",
                notesLoading = true,
                notesError = null,
            )
        }
        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { accessToken ->
                    refreshNotes(this@FieldSessionManager, snapshot, accessToken)
                }
            }.onSuccess { notes ->
                if (isAccountCurrent(workToken) && requestId == notesRequestId) {
                    updateAccountState(workToken) { state ->
                        state.copy(
                            message = if (silent) state.message else "Notes refreshed",
                            notes = notes,
                            notesLoading = false,
                            notesError = null,
                        )
                    }
                }
            }.onFailure { error ->
                if (isAccountCurrent(workToken) && requestId == notesRequestId) {
                    updateAccountState(workToken) { state ->
                        state.copy(
                            message = if (silent) state.message else "Could not refresh notes: ${error.message}",
                            notesLoading = false,
                            notesError = error.message ?: "Could not refresh notes",
                        )
                    }
                }
            }
        }
    }

    /**
     * Reloads the first page under the current search query and replaces the list.
     */
    fun refreshHistory(silent: Boolean = false) {
        loadHistoryPage(_state.value.historySearchQuery, cursor = null, append = false, silent = silent)
    }

    /**
     * Trims the query. An unchanged query with a non-empty list is skipped, while an empty list
     * reloads even for the same query.
     */
    fun searchHistory(search: String) {
        val query = search.trim()
        val snapshot = _state.value
        if (query == snapshot.historySearchQuery && snapshot.recentRecords.isNotEmpty()) {
            return
        }
        loadHistoryPage(query, cursor = null, append = false, silent = true)
    }

    /**
     * Runs only with a next cursor and no load in progress. The page is appended under the current
     * search query.
     */
    fun loadMoreHistory() {
        val snapshot = _state.value
        val cursor = snapshot.historyNextCursor
        if (cursor != null && !snapshot.historyLoading && !snapshot.historyLoadingMore) {
            loadHistoryPage(snapshot.historySearchQuery, cursor, append = true, silent = true)
        }
    }

    /**
     * A fresh load bumps historyRequestId and replaces the list. An append keeps the id and adds
     * to the list, so a fresh load started meanwhile makes the pending page stale. The outbox
     * recovery message takes priority over any other message.
     */
    private fun loadHistoryPage(search: String, cursor: String?, append: Boolean, silent: Boolean) {
        val snapshot = _state.value
        // && binds tighter than ||. A missing session always stops the call, while the loading
        // flags block only an append.
        if (snapshot.userSession == null || append && (snapshot.historyLoading || snapshot.historyLoadingMore)) {
            return
        }
        // Appending keeps the current request id so the next page still belongs to the same listing.
        if (!append) {
            historyRequestId += 1
        }
        val requestId = historyRequestId
        val workToken = accountWorkCoordinator.currentToken()
        updateAccountState(workToken) {
            it.copy(
                message = when {
                    it.localOutboxRecoveryRequired ->
                        LOCAL_OUTBOX_RECOVERY_MESSAGE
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
                    LoadHistoryPageAction(
                        this@FieldSessionManager,
                        snapshot,
                        cursor = cursor,
                        search = search,
                    ).invoke(accessToken)
                }
            }.onSuccess { page ->
                if (isAccountCurrent(workToken) && requestId == historyRequestId) {
                    updateAccountState(workToken) { state ->
                        val localItems = pendingLocalHistory(workToken.expectedUserId.orEmpty(), search)
                        // An append adds the page after the current list. A fresh load is rebuilt
                        // from the matching outbox items followed by the page. distinctBy keeps
                        // the first of each id, so local copies win.
                        val records = if (append) {
                            (state.recentRecords + page.items).distinctBy { it.id }
                        } else {
                            (localItems + page.items).distinctBy { it.id }
                        }
                        state.replaceRecentRecords(records).copy(
                            message = when {
                                state.localOutboxRecoveryRequired ->
                                    LOCAL_OUTBOX_RECOVERY_MESSAGE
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

    /**
     * The guards run on the caller's thread, while typedNoteSaving is set inside the launched job.
     * onSaved runs only after a successful save while the account is current, followed by a silent
     * notes reload.
     */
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
        // Stops a second save while one is marked in progress.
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
                    saveTypedNote(this@FieldSessionManager, snapshot, targetNoteId, title, body, accessToken)
                }
            }.onSuccess {
                if (isAccountCurrent(workToken)) {
                    updateAccountState(workToken) {
                        it.withTypedNoteSaving(false).copy(message = "Typed note saved")
                    }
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

    /**
     * Goes through updateNoteState, whose sort puts the note among the pinned ones as soon as the
     * server returns it.
     */
    fun setNotePinned(note: MobileNote, isPinned: Boolean) {
        updateNoteState(note.id, "Updating note...") { accessToken, state ->
            backendClient.setNotePinned(
                baseUrl = state.settings.baseUrl,
                token = accessToken,
                noteId = note.id,
                isPinned = isPinned,
            )
        }
    }

    fun loadNote(note: MobileNote) {
        updateNoteState(note.id, "Loading note...") { accessToken, state ->
            backendClient.getNote(
                baseUrl = state.settings.baseUrl,
                token = accessToken,
                noteId = note.id,
            )
        }
    }

    /**
     * Passes the export text to onReady only while the account is current. Nothing marks progress
     * in state, and a failure only sets a message.
     */
    fun exportNote(note: MobileNote, onReady: (String) -> Unit) {
        val state = _state.value
        val workToken = accountWorkCoordinator.currentToken()

        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { accessToken ->
                    ExportNoteAction(this@FieldSessionManager, state, note).invoke(accessToken)
                }
            }.onSuccess { export ->
                if (isAccountCurrent(workToken)) {
                    onReady(export)
                }
            }.onFailure { error ->
                updateAccountState(workToken) { currentState ->
                    currentState.copy(message = "Could not prepare note for sharing: ${error.message}")
                }
            }
        }
    }

    /**
     * A blank title is ignored with no message. The title is sent as given, not trimmed.
     */
    fun renameNote(note: MobileNote, title: String) {
        if (title.isBlank()) {
            return
        }
        updateNoteState(note.id, "Renaming note...") { accessToken, state ->
            backendClient.updateNote(
                baseUrl = state.settings.baseUrl,
                token = accessToken,
                noteId = note.id,
                title = title,
            )
        }
    }

    fun regenerateNoteSummary(note: MobileNote) {
        updateNoteState(note.id, "Updating note summary...") { accessToken, state ->
            backendClient.regenerateNoteSummary(
                baseUrl = state.settings.baseUrl,
                token = accessToken,
                noteId = note.id,
            )
        }
    }

    /**
     * On success the note is dropped from the list in place, without reloading notes.
     */
    fun archiveNote(note: MobileNote) {
        val state = _state.value
        val workToken = accountWorkCoordinator.currentToken()

        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { accessToken ->
                    ArchiveNoteAction(this@FieldSessionManager, state, note).invoke(accessToken)
                }
            }.onSuccess {
                if (isAccountCurrent(workToken)) {
                    updateAccountState(workToken) { currentState ->
                        currentState.copy(
                            message = "Note archived",
                            notes = currentState.notes.filterNot { it.id == note.id },
                        )
                    }
                }
            }.onFailure { error ->
                updateAccountState(workToken) { currentState ->
                    currentState.copy(message = "Could not archive note: ${error.message}")
                }
            }
        }
    }

    // Shows [message] while [request] runs, then swaps the returned note into the list.
    private fun updateNoteState(
        noteId: String,
        message: String,
        request: suspend (accessToken: String, state: FieldUiState) -> MobileNote,
    ) {
        // The request receives this call-time snapshot, so the base URL comes from when the action
        // was taken.
        val state = _state.value
        val workToken = accountWorkCoordinator.currentToken()

        // noteSaving is set before the launch and cleared on both success and failure.
        updateAccountState(workToken) { currentState ->
            currentState.copy(message = message, noteSaving = true)
        }
        // On success the note with this id is replaced and the list is re-sorted pinned first,
        // then by newest lastEntryAtMs, so pinning an old note moves it above newer unpinned ones. If
        // the note has left the list meanwhile, map adds nothing back.
        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { accessToken ->
                    requestMobileNote(request, state, accessToken)
                }
            }.onSuccess { updated ->
                updateAccountState(workToken) { currentState ->
                    currentState.copy(
                        message = "Note updated",
                        notes = currentState.notes
                            .map { if (it.id == noteId) updated else it }
                            .sortedWith(
                                compareByDescending<MobileNote> { it.isPinned }
                                    .thenByDescending { it.lastEntryAtMs },
                            ),
                        noteSaving = false,
                    )
                }
            }.onFailure { error ->
                updateAccountState(workToken) { currentState ->
                    currentState.copy(message = "Could not update note: ${error.message}", noteSaving = false)
                }
            }
        }
    }

    /**
     * Makes a new summary for a saved record with one-off instructions, saves it, and replaces the
     * record in recentRecords by id. Returns silently without a session, for a blank id, or while
     * another regeneration is pending.
     */
    fun regenerateSummary(item: MobileHistoryItem, instructions: String, onSaved: (MobileHistoryItem) -> Unit = {}) {
        val state = _state.value
        val session = state.userSession ?: return
        // Only one regeneration runs at a time. regeneratingSummaryRecordId marks it and is
        // cleared on success or failure.
        if (item.id.isBlank() || state.regeneratingSummaryRecordId != null) return
        // Splits the record into transcript and assistant sections. A record without a transcript
        // is refused with a message.
        val content = HistoryDetailParser.parse(item)
        if (content.transcript.isBlank()) {
            _state.update { it.copy(message = "This record has no transcript to summarize") }
            return
        }
        val workToken = accountWorkCoordinator.currentToken()
        updateAccountState(workToken) { it.copy(regeneratingSummaryRecordId = item.id, message = "Regenerating summary...") }
        launchAccountWork(workToken) {
            runCatching {
                // The trimmed instructions go in through customPrompt on a copy of
                // the settings, so the stored settings stay unchanged. All values come from the
                // snapshot taken when the call was made.
                val aiClient = AiTransformClient(state.settings.baseUrl, sessionCoordinator, state.settings.copy(customPrompt = instructions.trim()).aiRequestSettings, session.userId)
                // The summary is generated first, and the save then runs through
                // authenticatedAccountRequest with that text. A failure in either step lands in
                // onFailure.
                val summary = aiClient.generateMeetingSummary(content.transcript)
                authenticatedAccountRequest(workToken) { token -> regenerateSummary(this@FieldSessionManager, state, item, content, summary, token) }

                // Example: summary "Key points" with assistant text "Ask legal" gives
                // "Summary:\nKey points\n\nAssistant insights:\nAsk legal". A blank assistant
                // section is left out.
                buildString {
                    append("Summary:\n")
                    append(summary.trim())
                    if (content.assistant.isNotBlank()) {
                        append("\n\nAssistant insights:\n")
                        append(content.assistant)
                    }
                }.let { summaryPreview ->
                    // The export content also carries the transcript; the description holds only the summary text.
                    item.copy(description = summaryPreview, exportContent = summaryPreview + "\n\nTranscript:\n" + content.transcript)
                }
            }.onSuccess { saved ->
                if (isAccountCurrent(workToken)) {
                    updateAccountState(
                        workToken
                    ) { current ->
                        current.copy(regeneratingSummaryRecordId = null, message = "Summary regenerated",
                            recentRecords = current.recentRecords.map { if (it.id == saved.id) saved else it }
                        )
                    }
                    onSaved(saved)
                }
            }
                .onFailure {
                    if (isAccountCurrent(workToken)) {
                        updateAccountState(workToken
                        ) { current -> current.copy(regeneratingSummaryRecordId = null, message = "Could not regenerate summary: ${it.message}") }
                    }
                }
        }
    }
    /**
     * Saves a new title and category for a saved record and replaces it in recentRecords by id. A
     * missing session sets ERROR, and a blank id only sets a message.
     */
    fun updateRecordMetadata(item: MobileHistoryItem, title: String, category: String, onSaved: (MobileHistoryItem) -> Unit = {}) {
        val state = _state.value
        val session = state.userSession
        if (session == null) {
            _state.update { it.copy(status = SessionStatus.ERROR, message = "Session expired") }
            return
        }
        if (item.id.isBlank()) {
            _state.update { it.copy(message = "This saved item cannot be edited yet") }
            return
        }
        val workToken = accountWorkCoordinator.currentToken()
        launchAccountWork(workToken) {
            runCatching {
                // Set inside the job through updateAccountState, so a token that is stale by then
                // leaves the message unchanged.
                updateAccountState(workToken) { it.copy(message = "Saving record details...") }
                authenticatedAccountRequest(workToken) { token -> updateRecordMetadata(this@FieldSessionManager, state, item, title, category, token) }
            }.onSuccess { saved ->
                if (isAccountCurrent(workToken)) {
                    updateAccountState(
                        workToken
                    ) { current ->
                        current.copy(message = "Record details saved",
                            recentRecords = current.recentRecords.map { if (it.id == saved.id) saved else it }
                        )
                    }
                    onSaved(saved)
                }
            }
                .onFailure {
                    if (isAccountCurrent(workToken)) {
                        updateAccountState(workToken
                        ) { current -> current.copy(message = "Could not save record details: ${it.message}") }
                    }
                }
        }
    }
    /**
     * Manual insight request. It is declined while one is already running, but it does not use the
     * automatic budget.
     */
    fun analyzeNow() {
        requestAssistantInsight(isAutomatic = false)
    }

    /**
     * STARTED means a job was launched. DECLINED covers failed guards and a manual request made
     * while one runs. The AUTO_ values come only from automatic requests and tell handleTranscript
     * whether to advance, park or keep its word target.
     */
    private enum class AssistantInsightRequestOutcome {
        STARTED,
        DECLINED,
        AUTO_IN_FLIGHT,
        AUTO_COOLDOWN,
        AUTO_EXHAUSTED,
    }

    /**
     * Checks in order: meeting insights on, RECORDING status, a session and at least 40 transcript
     * characters, no analysis running, and a budget reservation for automatic calls. The first
     * three set a message. The analyzing and budget outcomes return silently.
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
                it.copy(message = "Meeting insights are off in settings")
            }
            return AssistantInsightRequestOutcome.DECLINED
        }
        if (capturedState.status != SessionStatus.RECORDING) {
            _state.update {
                it.copy(message = "Assistant is available while recording")
            }
            return AssistantInsightRequestOutcome.DECLINED
        }
        val userSession = capturedState.userSession
        // Counts characters, not words. A transcript of 39 characters is declined whatever its
        // word count.
        if (userSession == null || fullTranscript.length < 40) {
            _state.update {
                it.copy(message = "Need more transcript before analysis")
            }
            return AssistantInsightRequestOutcome.DECLINED
        }
        // Checks the assistantAnalyzing flag from the captured state. A manual tap while analysis
        // runs is declined without a message.
        if (capturedState.assistantAnalyzing) {
            return if (isAutomatic) {
                AssistantInsightRequestOutcome.AUTO_IN_FLIGHT
            } else {
                AssistantInsightRequestOutcome.DECLINED
            }
        }
        if (isAutomatic) {
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so
            // cooldowns are not affected by a changed device clock.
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
        _state.update {
            it.copy(
                message = "Meeting Assistant is analyzing...",
                assistantAnalyzing = true,
            )
        }
        // Read before the job exists and passed into runAssistantJob together with the transcript
        // and workspace captured above.
        val operationGeneration = assistantJobCoordinator.currentGeneration()
        val userId = userSession.userId
        // Started lazily so the job is tracked before it can run.
        val assistantJob = scope.launch(start = CoroutineStart.LAZY) {
            runAssistantJob(
                capturedState,
                this@FieldSessionManager,
                userId,
                fullTranscript,
                workspace,
                isAutomatic,
                operationGeneration,
                mode,
            )
        }
        // Tracked under that same generation before start, so cancelAndAwait can reach the job
        // from its first step.
        assistantJobCoordinator.track(operationGeneration, assistantJob)
        assistantJob.start()
        return AssistantInsightRequestOutcome.STARTED
    }

    /**
     * Skips without a session or while loading. On success the selected style is resolved against
     * the fresh list and copied into settings when resolve returns one. Live settings are used,
     * not the snapshot, so edits made during the load are kept.
     */
    fun refreshStyles() {
        val capturedState = _state.value
        if (capturedState.userSession == null) return
        if (capturedState.stylesLoading) return
        val workToken = accountWorkCoordinator.currentToken()
        updateAccountState(workToken) { it.copy(stylesLoading = true, stylesError = null) }
        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { token ->
                    refreshStyles(this@FieldSessionManager, capturedState, token)
                }
            }.onSuccess { styles ->
                if (!isAccountCurrent(workToken)) return@launchAccountWork
                val currentState = _state.value
                // A null result keeps the current settings unchanged.
                val style = SummaryStyleSelection.resolve(currentState.settings, styles)
                val updatedSettings = style?.let { selectedStyle ->
                    currentState.settings.copy(
                        summaryStyleId = selectedStyle.id,
                        summaryStyleName = selectedStyle.name,
                        summaryStylePrompt = selectedStyle.prompt,
                    )
                } ?: currentState.settings
                // Saved even when no style was resolved, so the store always matches state.
                authStore.saveSettings(updatedSettings)
                updateAccountState(workToken) {
                    it.copy(
                        settings = updatedSettings,
                        availableStyles = styles,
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

    /**
     * Tears the recording down without saving: starts a new assistant generation, stops the audio,
     * disconnects and drops the engine, and stops the service. With transcriptionClient null,
     * later callbacks from the old engine fail their identity check.
     */
    fun stopActiveSession() {
        // Moves assistant tracking to a new generation, so work from the finished recording is no
        // longer current.
        assistantJobCoordinator.beginSession()
        audioCapture.stop()
        transcriptionClient?.disconnect()
        transcriptionClient = null
        RecordingForegroundService.stop(application)
        // An error or idle status stays as it is; any other status returns to idle.
        _state.update {
            if (it.status != SessionStatus.ERROR && it.status != SessionStatus.IDLE) {
                it.copy(status = SessionStatus.IDLE, assistantAnalyzing = false)
            } else {
                it.copy(assistantAnalyzing = false)
            }
        }
    }

    /**
     * Puts the draft back into its mode's workspace as one segment and then saves it. The draft is
     * cleared from state at once and put back on failure.
     */
    fun recoverDraftAndSave() {
        val capturedState = _state.value
        val userSession = capturedState.userSession ?: return
        val draft = RecordingDraftPolicy.forUser(
            draft = capturedState.recoveredDraft,
            expectedUserId = userSession.userId,
        ) ?: return
        val workToken = accountWorkCoordinator.currentToken()
        if (!isAccountCurrent(workToken)) return
        // The workspace is rebuilt from the draft, with the confirmed transcript as one
        // TranscriptSegment, so the screen shows what is being saved.
        updateAccountState(workToken) {
            it.copy(
                status = SessionStatus.SAVING,
                mode = draft.mode,
                message = "Saving recovered transcript...",
                recoveredDraft = null,
            ).replaceWorkspace(
                draft.mode,
                RecordingWorkspaceState(
                    title = draft.title,
                    language = draft.language,
                    noteTargetId = draft.noteTargetId,
                    transcriptSegments = listOf(TranscriptSegment(text = draft.confirmedTranscript)),
                    assistantInsights = draft.insights,
                    summary = draft.summary,
                    startedAtMs = draft.startedAtMs,
                ),
            )
        }
        // The stored draft is only cleared once the save has succeeded.
        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { token ->
                    RecoverDraftSaveAction(this@FieldSessionManager, capturedState, userSession, draft).invoke(token)
                }
            }.onSuccess { noteId ->
                if (!isAccountCurrent(workToken)) return@launchAccountWork
                // The stored draft is cleared only for this user, and only after success.
                authStore.clearRecordingDraftForUser(userSession.userId)
                updateAccountState(workToken) { currentState ->
                    val withNote = currentState.updateWorkspace(draft.mode) {
                        it.copy(noteTargetId = noteId.takeIf(String::isNotBlank))
                    }
                    val saved = if (draft.mode == RecordingMode.QUICK_NOTE) {
                        withNote.addSavedQuickNote(
                            SavedQuickNote(
                                title = draft.title,
                                transcript = draft.confirmedTranscript,
                                cleanText = draft.summary ?: draft.confirmedTranscript,
                                savedTranscriptionId = noteId.takeIf(String::isNotBlank),
                            ),
                        )
                    } else {
                        withNote
                    }
                    saved.copy(
                        status = SessionStatus.IDLE,
                        message = "Recovered transcript saved",
                    )
                }
                refreshHistory(silent = true)
                if (draft.mode == RecordingMode.QUICK_NOTE) refreshNotes(silent = true)
            }.onFailure { error ->
                if (!isAccountCurrent(workToken)) return@launchAccountWork
                // On failure the draft goes back to state so it can be retried or discarded. The
                // stored copy was never cleared.
                updateAccountState(workToken) {
                    it.copy(
                        status = SessionStatus.ERROR,
                        message = "Recovered transcript kept, but save failed: ${error.message}",
                        recoveredDraft = draft,
                    )
                }
            }
        }
    }

    /**
     * Deletes the stored draft and clears it from state. Needs a signed-in user and a current
     * token.
     */
    fun discardRecoveredDraft() {
        val userSession = _state.value.userSession ?: return
        val workToken = accountWorkCoordinator.currentToken()
        if (!isAccountCurrent(workToken)) return
        authStore.clearRecordingDraftForUser(userSession.userId)
        updateAccountState(workToken) {
            it.copy(
                message = "Unfinished transcript discarded",
                recoveredDraft = null,
            )
        }
    }

    /**
     * The policy chooses from the current workspace. Either confirmed speech is finalized through
     * the gated stop path, or the session stops without saving and shows the engine's message as
     * ERROR.
     */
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
                        message = message,
                    )
                }
                stopActiveSession()
            }
        }
    }

    /**
     * Replaces state with a signed-out FieldUiState. The settings and base URL are reloaded from
     * the store, so they survive sign-out.
     */
    internal fun clearLocalSession() {
        authStore.clearSession()
        _state.value = FieldUiState(
            baseUrl = authStore.loadSettings().baseUrl,
            message = "Signed out",
            settings = authStore.loadSettings(),
        )
    }

    /**
     * Moves local UI from any previous account to a fresh "connecting" state
     * before a new authentication attempt can return. This prevents stale
     * account data while login is clearing/checking the old session.
     */
    private fun beginAuthenticationAttempt(message: String): AccountWorkToken {
        // transitionTo(null) makes every earlier token stale before the new attempt starts. The
        // returned token has no user until completeAuthentication binds it.
        val workToken = accountWorkCoordinator.transitionTo(null)
        // The stored session is cleared before the request, so a failed attempt leaves the user
        // signed out.
        authStore.clearSession()
        val settings = authStore.loadSettings()
        _state.value = FieldUiState(
            baseUrl = settings.baseUrl,
            status = SessionStatus.CONNECTING,
            message = message,
            settings = settings,
        )
        return workToken
    }

    /**
     * Ignored if another account transition began meanwhile. The session is saved before binding.
     * bindAuthenticatedUser returns the token for this user, or null, and on null nothing more
     * happens.
     */
    private fun completeAuthentication(transitionToken: AccountWorkToken, session: UserSession) {
        if (!accountWorkCoordinator.isCurrent(transitionToken)) return
        authStore.saveSession(session)
        // Every later account work for this user runs under this bound token.
        val workToken = accountWorkCoordinator.bindAuthenticatedUser(transitionToken, session.userId) ?: return
        val settings = authStore.loadSettings()
        // A failing outbox must not block sign-in. The user sees a recovery message, an empty
        // history and the localOutboxRecoveryRequired flag instead.
        val localRecordings = runCatching { localRecordingOutbox.allForUser(session.userId) }
        _state.value = FieldUiState(
            userSession = session,
            baseUrl = settings.baseUrl,
            status = SessionStatus.IDLE,
            message = if (localRecordings.isFailure) {
                LOCAL_OUTBOX_RECOVERY_MESSAGE
            } else {
                "Signed in as ${session.email}"
            },
            settings = settings,
            recentRecords = localRecordings.getOrDefault(emptyList()).map { it.toHistoryItem() },
            localOutboxRecoveryRequired = localRecordings.isFailure,
            recoveredDraft = RecordingDraftPolicy.forUser(authStore.loadRecordingDraft(), session.userId),
            localSttDownloadState = localSttModelManager.currentState(),
        )
        // Checked again after the state write, before the follow-up loads start.
        if (!accountWorkCoordinator.isCurrent(workToken)) return
        localRecordingSyncScheduler.enqueue()
        refreshHistory(silent = true)
        refreshNotes(silent = true)
        refreshStyles()
    }

    /**
     * Applies only to the attempt that is still current, so a late failure cannot overwrite a
     * newer attempt's state.
     */
    private fun updateAuthenticationFailure(transitionToken: AccountWorkToken, message: String) {
        if (!accountWorkCoordinator.isCurrent(transitionToken)) return
        _state.update { it.copy(status = SessionStatus.ERROR, message = message) }
    }

    /**
     * Started lazily, so the job is registered under its token before it can run. With
     * Main.immediate an eagerly launched block could run up to its first suspension before track
     * is called.
     */
    private fun launchAccountWork(
        workToken: AccountWorkToken,
        block: suspend () -> Unit,
    ): Job {
        val job = scope.launch(start = CoroutineStart.LAZY) {
            block()
        }
        accountWorkCoordinator.track(workToken, job)
        job.start()
        return job
    }

    /**
     * A token without a user id is never current. Otherwise the coordinator must still accept the
     * token and the state's signed-in user must have the same id, and both must hold.
     */
    private fun isAccountCurrent(workToken: AccountWorkToken): Boolean {
        val expectedUserId = workToken.expectedUserId ?: return false
        return accountWorkCoordinator.isCurrent(workToken) &&
            _state.value.userSession?.userId == expectedUserId
    }

    /**
     * Account-bound state writes pass through here, so work from a previous account cannot change
     * state.
     */
    private fun updateAccountState(
        workToken: AccountWorkToken,
        transform: (FieldUiState) -> FieldUiState,
    ) {
        if (!isAccountCurrent(workToken)) return
        _state.update(transform)
    }

    /**
     * Before the request: the token must name a user, it must still be current, and the
     * coordinator's stored session must have that user. The currency check repeats inside the
     * callback just before request runs. A stale token throws CancellationException, and the
     * callers' failure handlers then drop it through their own checks.
     */
    private suspend fun <T> authenticatedAccountRequest(
        workToken: AccountWorkToken,
        request: suspend (String) -> T,
    ): T {
        val expectedUserId = workToken.expectedUserId
            ?: throw CancellationException("No account")
        if (!isAccountCurrent(workToken)) {
            throw CancellationException("Account changed")
        }
        // Compares against the coordinator's stored session, not only the UI state. A mismatch
        // throws SessionChangedException instead of a cancellation.
        if (sessionCoordinator.currentSession().userId != expectedUserId) {
            throw SessionChangedException()
        }
        return sessionCoordinator.authenticatedRequest(expectedUserId) { accessToken ->
            if (!isAccountCurrent(workToken)) {
                throw CancellationException("Account changed")
            }
            request(accessToken)
        }
    }

    /**
     * Called after each final segment. It stores the whole current workspace as a draft for the
     * signed-in user, which the constructor later offers as recoveredDraft. Blank transcripts are
     * not stored.
     */
    internal fun checkpointConfirmedTranscript() {
        val current = _state.value
        val session = current.userSession ?: return
        val workspace = current.workspace(current.mode)
        if (workspace.fullTranscript.isBlank()) return
        authStore.saveRecordingDraft(
            RecordingDraftPolicy.checkpointWorkspace(
                userId = session.userId,
                mode = current.mode,
                workspace = workspace,
            ),
        )
    }

    /**
     * A final text is added as a new segment and clears the interim text. A non-final text only
     * replaces interimTranscript. The mode is read once, before the update.
     */
    private fun handleTranscript(text: String, isFinal: Boolean, confidence: Double?) {
        val mode = _state.value.mode
        if (isFinal) {
            _state.update { current ->
                current.updateWorkspace(mode) { workspace ->
                    workspace.copy(
                        transcriptSegments = workspace.transcriptSegments + TranscriptSegment(text = text, confidence = confidence),
                        interimTranscript = "",
                    )
                }
            }
            checkpointConfirmedTranscript()
            // Splits on runs of whitespace and counts the non-blank pieces, so " one two" counts 2
            // and a leading space adds nothing.
            val wordCount = _state.value.workspace(mode).fullTranscript.split(Regex("\\s+")).count { it.isNotBlank() }
            if (mode == RecordingMode.MEETING &&
                _state.value.settings.meetingInsightsEnabled &&
                wordCount >= nextAutoInsightWordCount
            ) {
                when (requestAssistantInsight(isAutomatic = true)) {
                    AssistantInsightRequestOutcome.STARTED -> {
                        // Example with threshold 300: the first automatic insight starts at 300
                        // words, and the next is due at 600. The other outcomes keep the target,
                        // so the next final segment tries again.
                        nextAutoInsightWordCount += activeAutoInsightWordThreshold
                    }
                    AssistantInsightRequestOutcome.AUTO_EXHAUSTED -> {
                        // The word count can never reach Int.MAX_VALUE, so no further automatic
                        // request is made this recording. start sets a new target.
                        nextAutoInsightWordCount = Int.MAX_VALUE
                        _state.update {
                            it.copy(
                                message = "Automatic assistant limit reached for this recording; Analyze now is still available.",
                                assistantAutoLimitReached = true,
                            )
                        }
                    }
                    AssistantInsightRequestOutcome.DECLINED,
                    AssistantInsightRequestOutcome.AUTO_IN_FLIGHT,
                    AssistantInsightRequestOutcome.AUTO_COOLDOWN,
                    -> Unit
                }
            }
        } else {
            _state.update { current ->
                current.updateWorkspace(mode) { workspace ->
                    workspace.copy(interimTranscript = text)
                }
            }
        }
    }

    /**
     * Stores the latest level in the current mode's workspace for the level meter.
     */
    private fun handleAudioLevel(level: AudioLevel) {
        val mode = _state.value.mode
        _state.update { current ->
            current.updateWorkspace(mode) { workspace ->
                workspace.copy(audioLevel = level)
            }
        }
    }

    /**
     * Returns this user's outbox recordings as history items, filtered by a case-insensitive match
     * on title or content. A blank search keeps every item, and a storage failure gives an empty
     * list.
     */
    private fun pendingLocalHistory(userId: String, search: String): List<MobileHistoryItem> {
        val needle = search.trim().lowercase()
        return runCatching {
            // asReversed reverses the outbox order before filtering.
            localRecordingOutbox.allForUser(userId).asReversed().map { it.toHistoryItem() }
                .filter { item ->
                    needle.isBlank() ||
                        item.title.lowercase().contains(needle) ||
                        item.content.lowercase().contains(needle)
                }
        }.getOrDefault(emptyList())
    }

    companion object {
        /**
         * Used only until the first start, which replaces both the threshold and the next target.
         */
        private const val DEFAULT_AUTO_INSIGHT_WORD_THRESHOLD = 300
        private const val DEFAULT_STOP_MESSAGE = "Stopping..."
        private const val LOCAL_OUTBOX_RECOVERY_MESSAGE = "Secure local recordings need recovery. Do not clear app data; open Account and recheck local storage."
    }

}
