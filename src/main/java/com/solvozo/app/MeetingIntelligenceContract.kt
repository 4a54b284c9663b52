/*
 * Checks a model's meeting-intelligence JSON reply against a strict contract and turns it into a
 * MeetingIntelligenceResult. parse removes an optional Markdown fence and accepts either a bare
 * no-insight outcome or one intervention object. parseIntervention then checks each field's type,
 * length and allowed value, the three evidence arrays and the action record's state against its
 * lane, and builds an AssistantInsight. Any violation throws MeetingIntelligenceResponseException
 * through reject, so callers get either a valid result or that exception.
 */
package com.solvozo.app

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_PROMPT_TRANSCRIPT_CHARACTERS = 20_000

internal object MeetingIntelligenceContract {
    /**
     * Allowed kind values; only "action" and "decision" may carry an action object or use the
     * ledger lane.
     */
    private val kinds = setOf(
        "answer", "correction", "context", "research", "question",
        "action", "decision", "risk", "opportunity", "coaching",
    )
    private val lanes = setOf("now", "later", "ledger")
    private val priorities = setOf("high", "medium", "low")
    private val freshnessValues = setOf("transcript", "document", "live-web", "inference")
    private val verificationStates = setOf(
        "verified", "partially-verified", "inference", "unverified",
    )

    /**
     * Returns NoInsight only for an object whose single key is outcome "no-insight". The given
     * references are normalized onto the insight, and createdAtMs stamps it.
     */
    fun parse(
        raw: String,
        references: List<AssistantReference> = emptyList(),
        createdAtMs: Long = System.currentTimeMillis(),
    ): MeetingIntelligenceResult {
        // Trimming first matters because the fence regex is anchored at both ends; text that is
        // blank after unwrapping is rejected.
        val unwrapped = unwrapJsonFence(raw.trim())
            .ifBlank { reject("The model returned an empty meeting-intelligence response.") }
        // A JSON syntax error, or a top-level array, surfaces as the contract exception instead of
        // a JSONException.
        val root = runCatching { JSONObject(unwrapped) }.getOrElse {
            reject("The model returned malformed meeting-intelligence JSON.")
        }
        // An extra key falls through to the next check and is rejected there, so
        // {"outcome":"no-insight","intervention":{}} is not treated as NoInsight.
        if (root.optString("outcome") == "no-insight" && root.hasOnlyKeys(setOf("outcome"))) {
            return MeetingIntelligenceResult.NoInsight
        }
        if (root.optString("outcome") != "intervention" ||
            !root.hasOnlyKeys(setOf("outcome", "intervention"))) {
            reject("The response did not match the meeting-intelligence contract.")
        }
        // optJSONObject yields null for a missing or non-object value, and both cases are
        // rejected.
        val interventionRoot = root.optJSONObject("intervention")
            ?: reject("The meeting intervention is missing.")
        return MeetingIntelligenceResult.Intervention(
            parseIntervention(interventionRoot, references, createdAtMs),
        )
    }

    /**
     * Fields are checked in a fixed order, so the first violation decides the message. Only kind,
     * takeaway and suggestedMove shape the returned insight; the other fields are validated and
     * then dropped.
     */
    private fun parseIntervention(
        value: JSONObject,
        references: List<AssistantReference>,
        createdAtMs: Long,
    ): AssistantInsight {
        // Unknown keys are rejected, but absent keys pass here; the required ones are enforced by
        // requiredText below.
        if (!value.hasOnlyKeys(setOf(
                "kind", "takeaway", "suggestedMove", "whyNow", "lane", "priority",
                "confidence", "freshness", "verificationState", "expiresInSeconds",
                "transcriptEvidence", "documentEvidence", "webEvidence", "action",
            ))) reject("The meeting intervention contains unsupported fields.")
        val kind = value.requiredText("kind", 40)
        if (kind !in kinds) reject("The meeting intervention kind is unsupported.")
        val takeaway = value.requiredText("takeaway", 180)
        val suggestedMove = value.optionalText("suggestedMove", 500)
        value.requiredText("whyNow", 400)
        val lane = value.requiredText("lane", 20)
        if (lane !in lanes) reject("The meeting intervention lane is unsupported.")
        if (value.requiredText("priority", 20) !in priorities) {
            reject("The meeting intervention priority is unsupported.")
        }
        // Confidence shares the high/medium/low scale with priority.
        if (value.requiredText("confidence", 20) !in priorities) {
            reject("The meeting intervention confidence is unsupported.")
        }
        val freshness = value.requiredText("freshness", 20)
        if (freshness !in freshnessValues) {
            reject("The meeting intervention freshness is unsupported.")
        }
        val verification = value.requiredText("verificationState", 32)
        if (verification !in verificationStates) {
            reject("The meeting intervention verification state is unsupported.")
        }
        // The value must be a JSON integer. 30.0 or "30" casts to null, and null is not in
        // 15..600, so both are rejected, as is 10.
        if (value.has("expiresInSeconds")) {
            val expiry = value.opt("expiresInSeconds") as? Int
            if (expiry !in 15..600) reject("The meeting intervention expiry is invalid.")
        }
        val transcriptEvidenceCount = validateTranscriptEvidence(
            value.optionalArray("transcriptEvidence"),
        )
        val documentEvidenceCount = validateDocumentEvidence(
            value.optionalArray("documentEvidence"),
        )
        val webEvidenceCount = validateWebEvidence(value.optionalArray("webEvidence"))
        val hasEvidence = transcriptEvidenceCount > 0 || documentEvidenceCount > 0 ||
            webEvidenceCount > 0
        // Empty evidence arrays count as zero, so "verified" with three empty arrays is rejected.
        if (verification == "verified" && !hasEvidence) {
            reject("Verified meeting intelligence requires supporting evidence.")
        }
        val action = value.optionalObject("action")
        // Kind and action presence must agree: a "decision" without an action is rejected, and so
        // is a "risk" with one.
        if ((kind == "action" || kind == "decision") != (action != null)) {
            reject("Actions and decisions require an explicit record state.")
        }
        if (kind !in setOf("action", "decision") && lane == "ledger") {
            reject("Only confirmed records belong in the meeting ledger.")
        }
        // validateAction adds the finer rule tying the action state to the lane.
        action?.let { validateAction(it, lane) }
        // Result is the takeaway, then a blank line and the suggested move when present.
        val body = buildString {
            append(takeaway)
            if (suggestedMove != null) {
                append("\n\n")
                append(suggestedMove)
            }
        }
        // No current kind contains a hyphen, so this only capitalizes the kind, e.g. "coaching"
        // becomes "Coaching".
        val title = kind.replace('-', ' ').replaceFirstChar { it.uppercaseChar() }
        return AssistantInsight(
            title = title,
            content = body,
            createdAtMs = createdAtMs,
            references = AssistantReferencePolicy.normalize(references),
        )
    }

    private fun validateTranscriptEvidence(value: JSONArray?): Int = validateEvidenceArray(value) { item ->
        if (!item.hasOnlyKeys(setOf("quote", "speaker", "timestamp"))) {
            reject("Transcript evidence is invalid.")
        }
        item.requiredText("quote", 500)
        item.optionalText("speaker", 120)
        item.optionalText("timestamp", 64)
    }

    private fun validateDocumentEvidence(value: JSONArray?): Int = validateEvidenceArray(value) { item ->
        if (!item.hasOnlyKeys(setOf("title", "documentId", "excerpt", "version"))) {
            reject("Document evidence is invalid.")
        }
        item.requiredText("title", 240)
        item.optionalText("documentId", 256)
        item.optionalText("excerpt", 800)
        item.optionalText("version", 128)
    }

    private fun validateWebEvidence(value: JSONArray?): Int = validateEvidenceArray(value) { item ->
        if (!item.hasOnlyKeys(setOf("title", "url", "excerpt", "publishedAt", "retrievedAt"))) {
            reject("Web evidence is invalid.")
        }
        item.requiredText("title", 240)
        // The URL must also point at a public http(s) host, as decided by isPublicHttpUrl.
        if (!item.requiredText("url", 2048).isPublicHttpUrl()) {
            reject("Web evidence URL is invalid.")
        }
        item.optionalText("excerpt", 800)
        item.optionalText("publishedAt", 64)
        item.optionalText("retrievedAt", 64)
    }

    /**
     * A missing array yields 0, and more than five items are rejected. Every element must be an
     * object, so null or a string element is rejected. The returned length feeds the
     * verified-evidence rule.
     */
    private fun validateEvidenceArray(
        value: JSONArray?,
        validator: (JSONObject) -> Unit,
    ): Int {
        if (value == null) return 0
        if (value.length() > 5) reject("Meeting evidence exceeds the supported limit.")
        for (index in 0 until value.length()) {
            validator(value.optJSONObject(index) ?: reject("Meeting evidence is invalid."))
        }
        return value.length()
    }

    private fun validateAction(action: JSONObject, lane: String) {
        if (!action.hasOnlyKeys(setOf("owner", "deadline", "state"))) {
            reject("Meeting action is invalid.")
        }
        action.optionalText("owner", 160)
        action.optionalText("deadline", 120)
        val state = action.requiredText("state", 20)
        if (state !in setOf("proposed", "confirmed", "completed")) {
            reject("Meeting action state is invalid.")
        }
        // Confirmed or completed records must sit in the ledger, and only they may.
        val confirmed = state == "confirmed" || state == "completed"
        if ((confirmed && lane != "ledger") || (!confirmed && lane == "ledger")) {
            reject("The meeting action ledger state is invalid.")
        }
    }

    /**
     * A missing field is reported as required; a present but blank or too-long value is reported
     * as invalid by optionalText.
     */
    private fun JSONObject.requiredText(field: String, maximum: Int): String {
        return optionalText(field, maximum) ?: reject("$field is required.")
    }

    private fun JSONObject.optionalArray(field: String): JSONArray? {
        if (!has(field)) return null
        // has() is true for an explicit JSON null, and the cast then fails, so null is rejected
        // rather than treated as absent.
        return opt(field) as? JSONArray ?: reject("$field must be an array.")
    }

    private fun JSONObject.optionalObject(field: String): JSONObject? {
        if (!has(field)) return null
        return opt(field) as? JSONObject ?: reject("$field must be an object.")
    }

    private fun JSONObject.optionalText(field: String, maximum: Int): String? {
        if (!has(field)) return null
        // The length limit applies after trimming, so "  ok  " counts as 2 characters.
        val text = (opt(field) as? String ?: reject("$field must be text.")).trim()
        if (text.isBlank() || text.length > maximum) reject("$field is invalid.")
        return text
    }

    /**
     * Checks only for extra keys; an empty object passes.
     */
    private fun JSONObject.hasOnlyKeys(allowed: Set<String>): Boolean {
        val keys = keys()
        while (keys.hasNext()) {
            if (keys.next() !in allowed) return false
        }
        return true
    }

    // Strips a surrounding Markdown code fence (optionally tagged "json") if present.
    private fun unwrapJsonFence(value: String): String {
        // IGNORE_CASE also accepts a ```JSON tag. The lazy capture with \s* strips padding inside
        // the fence. Because of the anchors, text with anything outside a fence is returned
        // unchanged.
        val match = Regex(
            pattern = """^```(?:json)?\s*([\s\S]*?)\s*```$""",
            option = RegexOption.IGNORE_CASE,
        ).find(value)
        return match?.groupValues?.getOrNull(1)?.trim() ?: value
    }

    private fun String.isPublicHttpUrl(): Boolean = runCatching {
        val uri = URI(this)
        // Relative or opaque URIs have no host. runCatching is inline, so this return exits the
        // function with false.
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        scheme in setOf("http", "https") &&
            uri.userInfo == null &&
            host !in setOf("localhost", "::1", "[::1]") &&
            !host.endsWith(".local") &&
            !isPrivateIpv4(host)
    }.getOrDefault(false)

    private fun isPrivateIpv4(host: String): Boolean {
        val octets = host.split('.').takeIf { it.size == 4 }?.map {
            it.toIntOrNull() ?: return false
        } ?: return false
        if (octets.any { it !in 0..255 }) return false
        val first = octets[0]
        val second = octets[1]
        return first == 0 ||
            first == 10 ||
            first == 127 ||
            (first == 169 && second == 254) ||
            (first == 172 && second in 16..31) ||
            (first == 192 && second == 168)
    }

    /**
     * The Nothing return type lets reject appear after ?: and inside ifBlank without a cast.
     */
    private fun reject(message: String): Nothing = throw MeetingIntelligenceResponseException(message)
}
