package com.solvozo.app

/**
 * Passes arguments in request's order: access token first, then the snapshot.
 */
internal suspend fun requestMobileNote(
    request: suspend (String, FieldUiState) -> MobileNote,
    snapshot: FieldUiState,
    accessToken: String
): MobileNote {
    return request(accessToken, snapshot)
}
