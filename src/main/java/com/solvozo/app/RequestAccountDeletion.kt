/*
 * Asks the backend to delete the account and returns its string reply.
 */
package com.solvozo.app

internal suspend fun requestAccountDeletion(
    manager: FieldSessionManager,
    snapshot: FieldUiState,
    accessToken: String,
): String = manager.backendClient.deleteAccount(snapshot.settings.baseUrl, accessToken)
