package com.solvozo.app

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class FieldSessionManager(
    private val application: Application,
    private val audioCapture: AudioCapture
) {
    private var transcriptionClient: TranscriptionEngine? = null

    private val accountWorkCoordinator = AccountWorkCoordinator()

    internal val assistantJobCoordinator = AssistantJobCoordinator()
    private val recordingFinalizationGate = RecordingFinalizationGate()

    internal val _state = MutableStateFlow(FieldUiState())

    companion object

    fun stopAndFinalize() {
        stopAndFinalize("Stopping...")
    }

    internal fun stopAndFinalize(stopMessage: String) {
        stopAndFinalize(stopMessage, false)
    }

    private fun stopAndFinalize(stopMessage: String, confirmedTranscriptOnly: Boolean) {
        val current = _state.value
        // Only one caller may finalize; a repeated stop returns here without touching state.
        if (!recordingFinalizationGate.tryClaim(current.status)) {
            return
        }
        _state.update { stoppingState ->
            stoppingState.copy(
                status = SessionStatus.STOPPING,
                message = stopMessage,
                isRecording = false
            )
        }
        audioCapture.stop()
        RecordingForegroundService.stop(application)
        // Captured before launching so the coroutine stops this session's client even if the field
        // is reassigned meanwhile.
        val stoppingTranscriptionClient = transcriptionClient
        val workToken = accountWorkCoordinator.currentToken()
        launchAccountWork(workToken) {
            assistantJobCoordinator.cancelAndAwait()
            // Wait for the final transcript; if that fails, drop the connection instead.
            val stopResult = runCatching {
                stoppingTranscriptionClient?.stopAndAwaitFinalTranscript()
            }
            if (stopResult.isFailure) {
                stoppingTranscriptionClient?.disconnect()
            }
            // Clear the field only if no newer client replaced it while this stop was waiting.
            if (transcriptionClient === stoppingTranscriptionClient) {
                transcriptionClient = null
            }
            // The token was taken before launch; if the account changed since, skip finalizing
            // into the new account.
            if (!isAccountCurrent(workToken)) {
                return@launchAccountWork
            }
            finalizeStoppedRecording(confirmedTranscriptOnly, workToken)
        }
    }
}
