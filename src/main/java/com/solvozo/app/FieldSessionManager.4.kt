package com.solvozo.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class FieldSessionManager(
    private val application: Application,
) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs updates without a redispatch when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val audioCapture = AudioCapture()

    private val _state = MutableStateFlow(FieldUiState())

    private var transcriptionClient: TranscriptionEngine? = null

    private val autoInsightBudget = AssistantAutoInsightBudget()

    private var activeAutoInsightWordThreshold: Int = 0

    /**
     * This uses the initial threshold of 0. start sets the real value.
     */
    private var nextAutoInsightWordCount: Int =
        activeAutoInsightWordThreshold

    private val assistantJobCoordinator =
        AssistantJobCoordinator()

    private val recordingFinalizationGate =
        RecordingFinalizationGate()

    /**
     * The field is volatile so a write from a transcription callback is visible to readers on
     * other threads.
     */
    @Volatile
    private var activeSpeechProvider: String? = null

    private val localSttModelManager = LocalSttModelManager(application)

    private val accountWorkCoordinator = AccountWorkCoordinator()

    private val state: StateFlow<FieldUiState> = _state

    companion object

    private val sessionCoordinator = AuthSessionCoordinator(
        sessionStore = sessionStoreAdapter,
        baseUrlProvider = { _state.value.settings.baseUrl },
        transport = DefaultAuthTransport(),
    )

    fun start(
        mode: RecordingMode,
        title: String,
        language: String,
        noteTargetId: String? = null,
    ) {
        val current = _state.value
        val session = current.userSession
        // QUEUED and DOWNLOADING both count as DOWNLOADING for the route policy.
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
                hasSession = session != null,
                localModelReadiness = readiness,
            )
        ) {
            TranscriptionStartDecision.Allowed -> Unit
            TranscriptionStartDecision.SignInRequired -> {
                _state.update { it.copy(status = SessionStatus.ERROR, error = "Sign in first") }
                return
            }
            TranscriptionStartDecision.ModelDownloadRequired -> {
                _state.update {
                    it.copy(status = SessionStatus.ERROR, error = "Download the offline speech model first")
                }
                return
            }
            TranscriptionStartDecision.ModelDownloadInProgress -> {
                _state.update {
                    it.copy(status = SessionStatus.ERROR, error = "Offline speech model is still downloading")
                }
                return
            }
            TranscriptionStartDecision.ModelRepairRequired -> {
                _state.update {
                    it.copy(
                        status = SessionStatus.ERROR,
                        error = "Repair the offline speech model before recording",
                    )
                }
                return
            }
        }
        // The route policy may allow a start without a session, but recording still requires one.
        if (session == null) {
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    error = "Sign in once to sync and protect your local recordings",
                )
            }
            return
        }
        // A busy state blocks a new start unless the manager is in ERROR, so a failed session can
        // be restarted.
        if (current.isBusy && current.status != SessionStatus.ERROR) return
        if (RecordingDraftPolicy.blocksNewRecording(current.recoveredDraft, session.userId)) {
            _state.update { it.copy(error = "Recover or discard the unfinished transcript first") }
            return
        }
        // The directory is resolved again here even when readiness is READY, because a null result
        // means the model is not verified. The engine receives this exact directory.
        val proofedLocalModelDirectory =
            if (current.settings.transcriptionRoute == TranscriptionRoute.ON_DEVICE) {
                localSttModelManager.modelDirectory()
                    ?: run {
                        _state.update {
                            it.copy(
                                status = SessionStatus.ERROR,
                                error = "The offline speech model is no longer verified. Repair the download before recording.",
                            )
                        }
                        // This is a non-local return from start, since run is inline.
                        return
                    }
            } else {
                null
            }
        val sessionTitle =
            if (FieldDefaults.isGeneratedTitle(mode, title)) {
                FieldDefaults.defaultTitle(mode)
            } else {
                title.trim()
            }
        val sessionLanguage = LanguageOptions.sanitize(
            language.ifBlank { current.settings.defaultLanguage },
        )
        val startedAtMillis = System.currentTimeMillis()
        // The threshold is clamped to 100..1000 words, so a setting of 50 becomes 100 and 5000
        // becomes 1000.
        activeAutoInsightWordThreshold =
            current.settings.meetingInsightWordTrigger.coerceIn(100, 1000)
        // The per-session counters and gates are reset before the state switches to CONNECTING.
        nextAutoInsightWordCount = activeAutoInsightWordThreshold
        autoInsightBudget.reset()
        assistantJobCoordinator.beginSession()
        recordingFinalizationGate.reset()
        activeSpeechProvider = "android"

        // During connecting, the error field carries a progress message rather than a failure.
        _state.update {
            it.copy(
                status = SessionStatus.CONNECTING,
                mode = mode,
                error = if (current.settings.transcriptionRoute == TranscriptionRoute.ON_DEVICE) {
                    "Loading the offline speech model..."
                } else {
                    "Connecting to live transcription..."
                },
                transcriptionRoute = current.settings.transcriptionRoute,
                isStopping = false,
                isFinalizing = false,
            ).replaceWorkspace(
                mode,
                RecordingWorkspaceState(
                    title = sessionTitle,
                    localeHint = sessionLanguage,
                    targetWorkspaceId = if (mode == RecordingMode.QUICK_NOTE) noteTargetId else null,
                    startedAtMillis = startedAtMillis,
                ),
            )
        }

        // The token is captured once per start. Every callback re-checks it, so work begun under
        // one account stops affecting state after the account changes.
        val workToken = accountWorkCoordinator.currentToken()
        if (!isAccountCurrent(workToken)) return
        // The callbacks below capture client before it is assigned. They only run after the engine
        // is created and started, so the lateinit is set by the time they read it.
        lateinit var client: TranscriptionEngine
        // This is a snapshot taken at start. The callbacks read the route from it, so a settings
        // change during recording does not switch the level meter or the status text.
        val sessionProvider = current

        // This runs when the engine reports ready. The foreground service has to be running before
        // the microphone opens.
        val onStarted: () -> Unit = onStarted@{
            if (!isAccountCurrent(workToken)) return@onStarted

            // Start the foreground service before opening the microphone.
            try {
                RecordingForegroundService.start(
                    application = application,
                    title = "SolvoZo ${mode.displayName}",
                )
            } catch (throwable: Throwable) {
                _state.update {
                    it.copy(
                        status = SessionStatus.ERROR,
                        error = throwable.message ?: "Could not start recording service",
                    )
                }
                // If the service cannot start, the engine is disconnected so it does not keep
                // streaming without capture.
                client.disconnect()
                return@onStarted
            }

            // Open the microphone; a failure to start stops the session.
            runCatching {
                audioCapture.start(
                    scope = scope,
                    onStarted = {
                        if (isAccountCurrent(workToken) && transcriptionClient === client) {
                            _state.update {
                                it.copy(
                                    status = SessionStatus.RECORDING,
                                    error = if (sessionProvider.settings.transcriptionRoute == TranscriptionRoute.ON_DEVICE) {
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
                    localLevelMeter = if (sessionProvider.settings.transcriptionRoute == TranscriptionRoute.ON_DEVICE) {
                        { bytes -> bytes }
                    } else {
                        AudioLevelMeter::normalize
                    },
                    onAudio = { bytes ->
                        if (isAccountCurrent(workToken) && transcriptionClient === client) {
                            client.sendAudio(bytes)
                        }
                    },
                    onError = { throwable ->
                        if (isAccountCurrent(workToken) && transcriptionClient === client) {
                            _state.update {
                                it.copy(
                                    status = SessionStatus.ERROR,
                                    error = throwable.message ?: "Microphone failed",
                                )
                            }
                            stopActiveSession()
                        }
                    },
                )
            }.onFailure { throwable ->
                _state.update {
                    it.copy(status = SessionStatus.ERROR, error = throwable.message ?: "Microphone failed")
                }
                stopActiveSession()
            }
        }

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

        client = if (sessionProvider.settings.transcriptionRoute == TranscriptionRoute.ON_DEVICE) {
            OnDeviceSttEngine(
                scope = scope,
                modelDirectory = checkNotNull(proofedLocalModelDirectory) {
                    "Verified offline model was not captured for the local route"
                },
                onReady = onStarted,
                onTranscript = onTranscript,
                onError = onError,
            )
        } else {
            RealtimeTranscriptionClient(
                baseUrl = sessionProvider.settings.baseUrl,
                accessToken = session.accessToken,
                userId = session.userId,
                authCoordinator = sessionCoordinator,
                scope = scope,
                onReady = onStarted,
                onSpeechProvider = { provider ->
                    if (isAccountCurrent(workToken) && transcriptionClient === client) {
                        // This replaces the initial "android" provider with the sanitized name
                        // reported by the realtime service.
                        activeSpeechProvider = RealtimeSpeechProvider.sanitize(provider)
                    }
                },
                onTranscript = onTranscript,
                onProviderNotice = { message ->
                    if (isAccountCurrent(workToken) && transcriptionClient === client) {
                        val preserveStatus = RealtimeProviderEventPolicy.shouldSurfaceWarning(
                            _state.value.status,
                        )
                        // A provider notice only overwrites the message when the policy allows it
                        // for the current status.
                        if (preserveStatus) {
                            _state.update { it.copy(error = message) }
                        }
                    }
                },
                onProviderAutoStop = { message ->
                    if (isAccountCurrent(workToken) && transcriptionClient === client) {
                        RealtimeProviderEventPolicy.handleAutoStop(_state.value.status, message) { text ->
                            stopAndFinalize(text)
                        }
                    }
                },
                onError = onError,
                onDisconnected = {
                    if (isAccountCurrent(workToken) && transcriptionClient === client) {
                        TerminalTranscriptionDisconnectPolicy.handle(
                            _state.value.status,
                            onHandled = ::stopAndFinalize,
                        )
                    }
                },
            )
        }
        // This assignment must come before client.start, or the identity checks in the callbacks
        // would reject the engine's first events.
        transcriptionClient = client
        client.start(
            language = sessionLanguage,
            quipEnabled = false,
            speechProvider = "android",
            title = sessionTitle,
        )
    }
}
