/*
 * Runs a legacy-note import and lists notes only after it returns, so an import failure throws
 * before any listing.
 */
package com.solvozo.app

internal suspend fun refreshNotes(
    manager: FieldSessionManager,
    snapshot: FieldUiState,
    accessToken: String,
): List<MobileNote> {
        manager.backendClient.importLegacyNotes(snapshot.settings.baseUrl, accessToken)
        return manager.backendClient.listNotes(snapshot.settings.baseUrl, accessToken)
    }
