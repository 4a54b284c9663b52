/*
 * Creates a note with only a title, using the quick-note default when the title is blank, and
 * throws if the reply does not parse as a note.
 */
package com.solvozo.app

import org.json.JSONObject

internal suspend fun BackendClient.createNoteRequest(
        title: String,
        baseUrl: String,
        token: String,
    ): MobileNote {
        val body = JSONObject()
            .put("title", title.trim().ifBlank { FieldDefaults.defaultTitle(RecordingMode.QUICK_NOTE) })
        return parseNote(requestJson(baseUrl, "/notes", "POST", token, body))
            ?: error("SolvoZo returned an invalid note.")
    }
