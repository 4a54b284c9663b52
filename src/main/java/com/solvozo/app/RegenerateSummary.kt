/*
 * Sends an edited summary for a history item to the backend, along with the transcript and
 * assistant content already loaded in detail.
 */
package com.solvozo.app

internal suspend fun regenerateSummary(
    manager: FieldSessionManager,
    snapshot: FieldUiState,
    item: MobileHistoryItem,
    detail: HistoryDetailContent,
    summary: String,
    accessToken: String,
) {
        manager.backendClient.updateTranscriptionSummary(
            baseUrl = snapshot.settings.baseUrl,
            token = accessToken,
            itemId = item.id,
            transcript = detail.transcript,
            summary = summary,
            assistant = detail.assistant,
        )
    }
