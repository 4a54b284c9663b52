/*
 * Fetches a note's exported text from the backend; the base URL and note come from construction,
 * the token from each call.
 */
package com.solvozo.app

internal class ExportNoteAction(
    private val manager: FieldSessionManager,
    private val snapshot: FieldUiState,
    private val note: MobileNote,
) : suspend (String) -> String {
    override suspend fun invoke(accessToken: String): String = manager.backendClient.exportNoteText(
        baseUrl = snapshot.settings.baseUrl,
        token = accessToken,
        noteId = note.id,
    )
}
