/*
 * Builds the live assistant panel's display values from the field UI state for one recording mode.
 * It picks a single status label by priority and decides whether manual analysis may start.
 */
package com.solvozo.app

object LiveAssistantUiPolicy {
    fun presentation(state: FieldUiState, mode: RecordingMode): LiveAssistantPresentation {
        val workspace = state.workspace(mode)
        // Only true when the requested mode is MEETING and the session is recording in meeting
        // mode.
        val active = mode == RecordingMode.MEETING &&
            state.mode == RecordingMode.MEETING &&
            state.status == SessionStatus.RECORDING
        // The first matching branch wins, so with 3 insights while analyzing the label is the
        // analyzing text, not "3 insights".
        val status = when {
            !state.settings.meetingInsightsEnabled -> "Assistant is off"
            state.assistantAnalyzing -> "Analyzing the conversation…"
            state.assistantAutoLimitReached -> "Automatic limit reached · Analyze now is available"
            workspace.assistantInsights.isEmpty() -> "Insights appear as the meeting develops"
            workspace.assistantInsights.size == 1 -> "1 insight"
            else -> "${workspace.assistantInsights.size} insights"
        }

        // canAnalyze also needs at least 40 transcript characters and no analysis running;
        // latestInsight is null for an empty list.
        return LiveAssistantPresentation(
            statusLabel = status,
            insightCount = workspace.assistantInsights.size,
            latestInsight = workspace.assistantInsights.lastOrNull(),
            insights = workspace.assistantInsights,
            canAnalyze = state.settings.meetingInsightsEnabled &&
                active &&
                workspace.fullTranscript.length >= 40 &&
                !state.assistantAnalyzing,
            isAnalyzing = state.assistantAnalyzing
        )
    }
}
