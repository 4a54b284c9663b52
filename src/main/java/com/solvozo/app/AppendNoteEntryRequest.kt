/*
 * Adds one entry to an existing note by POSTing JSON to that note's entries path, with noteId
 * passed through encodePathSegment first. It parses the reply into a MobileNote and throws
 * IllegalStateException when parseNote yields null.
 */
package com.solvozo.app

import org.json.JSONObject

internal suspend fun BackendClient.appendNoteEntryRequest(
        clientRequestId: String?,
        source: MobileNoteEntrySource,
        text: String,
        cleanText: String?,
        audioDuration: Int?,
        sourceTranscriptionId: String?,
        baseUrl: String,
        noteId: String,
        token: String,
    ): MobileNote {
        val body =
            JSONObject()
                .put("clientRequestId", clientRequestId)
                .put("source", source.name)
                .put("text", text.trim())
        // cleanText and sourceTranscriptionId are trimmed and sent only when non-blank, so
        // whitespace-only values are dropped rather than sent empty. audioDuration is sent
        // whenever it is non-null, zero included.
        cleanText?.trim()?.takeIf { it.isNotBlank() }?.let { body.put("cleanText", it) }
        audioDuration?.let { body.put("audioDuration", it) }
        sourceTranscriptionId?.trim()?.takeIf { it.isNotBlank() }?.let {
            body.put("sourceTranscriptionId", it)
        }
        return parseNote(
            requestJson(
                baseUrl,
                "/notes/${encodePathSegment(noteId)}/entries",
                "POST",
                token,
                body,
            )
        ) ?: error("SolvoZo returned an invalid note.")
    }
