/*
 * Fetches the user's styles from the backend at the snapshot's base URL.
 */
package com.solvozo.app

internal suspend fun refreshStyles(
    manager: FieldSessionManager,
    snapshot: FieldUiState,
    accessToken: String,
): List<MobileStyle> = manager.backendClient.listStyles(snapshot.settings.baseUrl, accessToken)
