/*
 * Creates a note together with its first entry in a single POST to the capture endpoint. It
 * returns the parsed MobileNote, or throws IllegalStateException when parseNote yields null.
 */
package com.solvozo.app

import org.json.JSONObject

internal suspend fun BackendClient.captureNoteRequest(
        title: String,
        clientRequestId: String?,
        source: MobileNoteEntrySource,
        text: String,
        cleanText: String?,
        audioDuration: Int?,
        baseUrl: String,
        token: String,
    ): MobileNote {
        // A blank title falls back to the quick-note default title. A null clientRequestId is left
        // out, because org.json's put removes the key for a null value.
        val body =
            JSONObject()
                .put("title", title.trim().ifBlank { FieldDefaults.defaultTitle(RecordingMode.QUICK_NOTE) })
                .put("clientRequestId", clientRequestId)
                .put("source", source.name)
                .put("text", text.trim())
        cleanText?.trim()?.takeIf { it.isNotBlank() }?.let { body.put("cleanText", it) }
        audioDuration?.let { body.put("audioDuration", it) }
        return parseNote(requestJson(baseUrl, "/notes/capture", "POST", token, body))
            ?: error("SolvoZo returned an invalid note.")
    }
