package com.solvozo.app

/**
 * Passes arguments in request's order: note id first, then the snapshot.
 */
private suspend fun requestMobileNote(
    request: suspend (String, FieldUiState) -> MobileNote,
    snapshot: FieldUiState,
    noteId: String
): MobileNote {
    return request(noteId, snapshot)
}
