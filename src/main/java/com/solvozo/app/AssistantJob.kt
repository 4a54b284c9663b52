/*
 * Runs one assistant-insight request for a recording transcript and folds the outcome into the
 * shared UI state in manager._state. A client is built from the snapshot's settings and the
 * outcome is captured. Each result, success or failure, is dropped unless
 * manager.assistantJobCoordinator still reports generation as current, so a later job's output is
 * never overwritten by an earlier one. Each handled outcome clears assistantAnalyzing, and only an
 * Intervention changes the workspace and triggers a transcript checkpoint.
 */
package com.solvozo.app

import kotlinx.coroutines.flow.update

internal suspend fun runAssistantJob(
    snapshot: FieldUiState,
    manager: FieldSessionManager,
    expectedUserId: String,
    transcript: String,
    workspace: RecordingWorkspaceState,
    isAutomatic: Boolean,
    generation: Long,
    analysisMode: RecordingMode,
) {
    // Any exception from building the client or from the request goes to onFailure below rather
    // than escaping.
    runCatching {
        AiTransformClient(
            baseUrl = snapshot.settings.baseUrl,
            sessionCoordinator = manager.sessionCoordinator,
            requestSettings = snapshot.settings.aiRequestSettings,
            expectedUserId = expectedUserId,
        ).generateAssistantInsight(
            transcript = transcript,
            previousInsights = workspace.assistantInsights,
            isAutomatic = isAutomatic,
            assistantSessionId = "android-${workspace.startedAtMs ?: System.currentTimeMillis()}",
            ragEnabled = snapshot.settings.meetingDocumentResearchEnabled,
            enableInternetSearch = snapshot.settings.meetingWebResearchEnabled,
        )
    }.onSuccess { result ->
        if (!manager.assistantJobCoordinator.isCurrent(generation)) return@onSuccess
        when (result) {
            MeetingIntelligenceResult.NoInsight -> manager._state.update { current ->
                current.copy(assistantAnalyzing = false, message = if (isAutomatic) "No new insight yet; continuing to listen." else "No live insight found yet. Keep recording and try again.")
            }

            is MeetingIntelligenceResult.Intervention -> {
                manager._state.update { current ->
                    current.updateWorkspace(analysisMode) {
                        // The new insight goes after the earlier ones, which were also sent to the
                        // request as previousInsights.
                        it.copy(assistantInsights = it.assistantInsights + result.insight)
                    }.copy(assistantAnalyzing = false, message = "Insight ready")
                }
                manager.checkpointConfirmedTranscript()
            }
        }
    }.onFailure { error ->
        if (manager.assistantJobCoordinator.isCurrent(generation)) {
            manager._state.update { current ->
                current.copy(assistantAnalyzing = false, message = error.message ?: "Assistant analysis failed")
            }
        }
    }
}
