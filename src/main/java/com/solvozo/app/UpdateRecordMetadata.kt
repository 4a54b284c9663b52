/*
 * Sends a history item's new title and category through the manager's backend client, using the
 * snapshot's base URL.
 */
package com.solvozo.app

internal suspend fun updateRecordMetadata(
    manager: FieldSessionManager,
    snapshot: FieldUiState,
    item: MobileHistoryItem,
    title: String,
    category: String,
    accessToken: String
): MobileHistoryItem {
    return manager.backendClient.updateMobileTranscriptionMetadata(snapshot.settings.baseUrl, accessToken, item, title, category)
}
