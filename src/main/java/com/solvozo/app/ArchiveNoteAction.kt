/*
 * Archives one note on the backend, using the base URL from a captured settings snapshot and the
 * access token supplied at call time.
 */
package com.solvozo.app

internal class ArchiveNoteAction(
    private val manager: FieldSessionManager,
    private val snapshot: FieldUiState,
    private val note: MobileNote,
) : suspend (String) -> Unit {
    override suspend fun invoke(accessToken: String) {
        manager.backendClient.archiveNote(
            baseUrl = snapshot.settings.baseUrl,
            token = accessToken,
            noteId = note.id,
        )
    }
}
