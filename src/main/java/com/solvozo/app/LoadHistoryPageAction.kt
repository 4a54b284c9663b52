/*
 * Requests one page of transcription history, passing the optional cursor and the search text; a
 * null cursor is handed to the client unchanged.
 */
package com.solvozo.app

internal class LoadHistoryPageAction(
    private val manager: FieldSessionManager,
    private val snapshot: FieldUiState,
    private val cursor: String?,
    private val search: String,
) : suspend (String) -> MobileHistoryPage {
    override suspend fun invoke(accessToken: String): MobileHistoryPage = manager.backendClient.listTranscriptions(
        baseUrl = snapshot.settings.baseUrl,
        token = accessToken,
        cursor = cursor,
        search = search,
    )
}
