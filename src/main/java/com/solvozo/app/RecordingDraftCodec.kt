/*
 * Serializes a recovered recording draft to a JSON string and parses it back. encode always writes
 * schema version 4. decode accepts versions 1 to 4, fills in defaults for fields that older
 * versions lack, and sends everything through RecordingDraftPolicy.checkpoint, so a restored draft
 * gets the same trimming, limits and checks as a new one. Any exception while decoding gives a
 * null draft, but a malformed insight or reference is only skipped.
 */
package com.solvozo.app

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object RecordingDraftCodec {
    private const val SCHEMA_VERSION = 4
    private const val SUMMARY_SCHEMA_VERSION = 2
    /**
     * Accepted by decode but read the same way as version 2, because only version 4 adds
     * noteTargetId.
     */
    private const val REFERENCES_SCHEMA_VERSION = 3
    /**
     * A draft at this version restores with no summary, insights or save request id, and with
     * origin INTERRUPTED_RECORDING.
     */
    private const val LEGACY_SCHEMA_VERSION = 1

    /**
     * A null summary, reference url or noteTargetId is written as JSON null, so decode can detect
     * it with isNull.
     */
    fun encode(draft: RecoveredRecordingDraft): String {
        val root = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("userId", draft.userId)
            .put("mode", draft.mode.name)
            .put("title", draft.title)
            .put("language", draft.language)
            .put("confirmedTranscript", draft.confirmedTranscript)
            .put("summary", draft.summary ?: JSONObject.NULL)
            .put(
                "insights",
                JSONArray().also { array ->
                    draft.insights.forEach { insight ->
                        val references = JSONArray().also { refs ->
                            insight.references.forEach { reference ->
                                refs.put(
                                    JSONObject()
                                        .put("title", reference.title)
                                        .put("url", reference.url ?: JSONObject.NULL)
                                        .put("kind", reference.kind)
                                )
                            }
                        }
                        array.put(
                            JSONObject()
                                .put("id", insight.id)
                                .put("title", insight.title)
                                .put("content", insight.content)
                                .put("createdAtMs", insight.createdAtMs)
                                .put("references", references)
                        )
                    }
                }
            )
            .put("saveRequestId", draft.saveRequestId)
            .put("origin", draft.origin.name)
            .put("startedAtMs", draft.startedAtMs)
            .put("updatedAtMs", draft.updatedAtMs)
            .put("wasTruncated", draft.wasTruncated)
            .put("noteTargetId", draft.noteTargetId ?: JSONObject.NULL)
        return root.toString()
    }

    /**
     * Returns null for null input, for a schema version it does not accept, or for anything that
     * throws inside runCatching. Examples are malformed JSON, an unknown mode or origin name, or a
     * blank user id or transcript that checkpoint rejects.
     */
    fun decode(encoded: String?): RecoveredRecordingDraft? {
        if (encoded == null) return null
        return runCatching {
            val root = JSONObject(encoded)
            // optInt yields 0 for a missing or non-numeric version, which matches no accepted
            // version and is rejected.
            val version = root.optInt("schemaVersion")
            if (
                version != SCHEMA_VERSION &&
                version != REFERENCES_SCHEMA_VERSION &&
                version != SUMMARY_SCHEMA_VERSION &&
                version != LEGACY_SCHEMA_VERSION
            ) {
                // runCatching is inline, so this returns null from decode itself.
                return null
            }
            // Summary, insights, save request id and origin are stored from schema version 2 on.
            val hasSummaryAndInsights = version >= SUMMARY_SCHEMA_VERSION
            // checkpoint recomputes wasTruncated from the stored transcript, which was already cut
            // to the limit and so never exceeds it. The stored flag is therefore OR-ed back in
            // afterwards, which keeps an earlier truncation visible.
            RecordingDraftPolicy
                .checkpoint(
                    userId = root.optString("userId"),
                    mode = RecordingMode.valueOf(root.optString("mode")),
                    title = root.optString("title"),
                    language = root.optString("language"),
                    confirmedTranscript = root.optString("confirmedTranscript").trim(),
                    summary = if (hasSummaryAndInsights && !root.isNull("summary")) {
                        root.optString("summary").trim().takeIf(String::isNotBlank)
                    } else {
                        null
                    },
                    insights = if (hasSummaryAndInsights) {
                        // optJSONArray gives null when the key is missing or is not an array, and
                        // the nullable receiver turns that into an empty list.
                        root.optJSONArray("insights").toAssistantInsights()
                    } else {
                        emptyList()
                    },
                    saveRequestId = if (hasSummaryAndInsights) {
                        // A missing id reads as an empty string, which checkpoint replaces with
                        // the stable id derived from user, mode and start time.
                        root.optString("saveRequestId")
                    } else {
                        null
                    },
                    noteTargetId = if (
                        version >= SCHEMA_VERSION && !root.isNull("noteTargetId")
                    ) root.optString("noteTargetId") else null,
                    origin = if (hasSummaryAndInsights) {
                        // valueOf throws on an empty or unknown name, so the whole draft decodes
                        // to null.
                        RecordingDraftOrigin.valueOf(root.optString("origin"))
                    } else {
                        RecordingDraftOrigin.INTERRUPTED_RECORDING
                    },
                    startedAtMs = root.optLong("startedAtMs"),
                    updatedAtMs = root.optLong("updatedAtMs")
                ).let { draft ->
                    draft.copy(wasTruncated = draft.wasTruncated || root.optBoolean("wasTruncated"))
                }
        }.getOrNull()
    }

    /**
     * Skips entries that are not objects or whose trimmed content is blank. A blank id gets a
     * random UUID and a blank title becomes "Insight". createdAtMs is floored at 1, so a missing
     * value reads as 0 and becomes 1.
     */
    private fun JSONArray?.toAssistantInsights(): List<AssistantInsight> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                val content = item.optString("content").trim()
                if (content.isBlank()) continue
                add(
                    AssistantInsight(
                        id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                        title = item.optString("title").ifBlank { "Insight" },
                        content = content,
                        createdAtMs = item.optLong("createdAtMs").coerceAtLeast(1L),
                        references = item.optJSONArray("references").toAssistantReferences()
                    )
                )
            }
        }
    }

    /**
     * Keeps only entries with a non-blank title and a kind of exactly "document" or "web", and
     * caps titles at 240 characters. It returns at most 10, counted after filtering, so skipped
     * entries do not use up slots.
     */
    private fun JSONArray?.toAssistantReferences(): List<AssistantReference> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                val title = item.optString("title").trim()
                val kind = item.optString("kind").trim()
                if (title.isBlank() || kind !in setOf("document", "web")) continue
                add(
                    AssistantReference(
                        title = title.take(240),
                        url = if (item.isNull("url")) {
                            null
                        } else {
                            AssistantReferencePolicy.safeWebUrl(item.optString("url"))
                        },
                        kind = kind
                    )
                )
            }
        }.take(10)
    }
}
