/*
 * Saves a summary, plus any assistant insights, for a transcription as a description and a
 * formatted transcript that begins with that description.
 */
package com.solvozo.app

import org.json.JSONObject

internal suspend fun BackendClient.updateTranscriptionSummaryRequest(
  transcript: String,
  baseUrl: String,
  token: String,
  itemId: String,
  summary: String,
  assistant: String,
) {
  val description = buildString {
    append("Summary:\n")
    append(summary.trim())
    if (assistant.isNotBlank()) {
      append("\n\nAssistant insights:\n")
      append(assistant.trim())
    }
  }
  val formattedTranscript = "$description\n\nTranscript:\n${transcript.trim()}"

  requestJson(
    baseUrl = baseUrl,
    path = "/transcriptions/${itemId.trim()}/mobile-update",
    method = "POST",
    bearerToken = token,
    body = JSONObject()
      .put("description", description.take(BackendClient.DESCRIPTION_MAX_CHARACTERS))
      .put("rawTranscript", transcript)
      .put("formattedTranscript", formattedTranscript),
  )
}
