package com.solvozo.app

private suspend fun updateRecordMetadata(
    manager: FieldSessionManager,
    snapshot: FieldUiState,
    item: MobileHistoryItem,
    title: String,
    category: String,
    historyId: String
): MobileHistoryItem {
    // The backend base URL is read from the snapshot's settings at call time.
    return manager.backendClient.updateMobileTranscriptionMetadata(snapshot.settings.baseUrl, historyId, item, title, category)
}
