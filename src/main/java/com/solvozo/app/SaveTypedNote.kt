/*
 * Saves typed text either as a brand-new note or as a text entry appended to an existing note.
 */
package com.solvozo.app

import java.util.UUID

internal suspend fun saveTypedNote(
    manager: FieldSessionManager,
    snapshot: FieldUiState,
    targetNoteId: String?,
    title: String,
    body: String,
    accessToken: String,
): MobileNote {
        // One key is made per call and shared by both requests below, so the fallback create
        // reuses the append's request id.
        val idempotencyKey = UUID.randomUUID().toString()
        return if (targetNoteId == null) {
            manager.backendClient.captureNote(snapshot.settings.baseUrl, accessToken, title, body, MobileNoteEntrySource.TEXT, idempotencyKey)
        } else {
            // If the append yields null, the text is saved as a new note with the given title
            // instead.
            manager.backendClient.appendNoteEntry(
                baseUrl = snapshot.settings.baseUrl,
                token = accessToken,
                noteId = targetNoteId,
                text = body,
                source = MobileNoteEntrySource.TEXT,
                clientRequestId = idempotencyKey,
            ) ?: manager.backendClient.captureNote(snapshot.settings.baseUrl, accessToken, title, body, MobileNoteEntrySource.TEXT, idempotencyKey)
        }
    }
