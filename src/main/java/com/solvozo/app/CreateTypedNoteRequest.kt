/*
 * Saves typed text as a transcription record rather than a note. The trimmed body fills both the
 * raw and formatted transcripts, and the language goes through LanguageOptions.sanitize. Fixed
 * audio, provider and tag values label the record as Android typed input.
 */
package com.solvozo.app

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BackendClient.createTypedNoteRequest(
        body: String,
        title: String,
        language: String,
        baseUrl: String,
        token: String,
    ): String {
        val clean = body.trim()
        val payload =
            JSONObject()
                .put("title", title.trim().ifBlank { FieldDefaults.defaultTitle(RecordingMode.QUICK_NOTE) })
                .put("description", "")
                .put("audioUrl", "android://android_typed_note")
                .put("audioFileName", "android_typed_note.txt")
                .put("audioDuration", 1)
                .put("rawTranscript", clean)
                .put("formattedTranscript", clean)
                .put("language", LanguageOptions.sanitize(language))
                .put("aiProvider", "android")
                .put("meetingPlatform", "android")
                .put(
                    "tags",
                    JSONArray(listOf("android", "mobile", "android_typed_note", "typed_note")),
                )
        // Returns the created record's id via optString, which returns a default instead of
        // throwing when id is absent.
        return requestJson(baseUrl, "/transcriptions", "POST", token, payload).optString("id")
    }
