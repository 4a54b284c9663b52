/*
 * A coroutine-facing HTTP client for the SolvoZo backend that covers auth, notes, transcriptions
 * and styles. Each public suspend method moves to Dispatchers.IO, builds a path and an optional
 * JSON body, and sends it through requestJson or requestJsonArray, which both wrap requestText.
 * requestText opens one HttpURLConnection per call, writes the body, reads the success or error
 * stream and turns any non-2xx status into a BackendRequestException carrying the status code.
 * Parsers turn the JSON into app models and drop records that lack a non-blank id.
 * syncPendingRecording combines these calls to upload a stored recording, and the class keeps no
 * state beyond its companion constants.
 */
package com.solvozo.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class BackendClient {
    suspend fun refreshSession(
        baseUrl: String,
        session: UserSession,
    ): UserSession = withContext(Dispatchers.IO) {
        refreshSessionRequest(session, baseUrl)
    }

    suspend fun login(baseUrl: String, email: String, password: String): UserSession = withContext(Dispatchers.IO) {
        loginRequest(email, password, baseUrl)
    }

    suspend fun exchangeMobileCode(
        baseUrl: String,
        code: String,
        codeVerifier: String,
    ): UserSession = withContext(Dispatchers.IO) {
        exchangeMobileCodeRequest(code, codeVerifier, baseUrl)
    }

    suspend fun register(baseUrl: String, email: String, password: String): UserSession = withContext(Dispatchers.IO) {
        registerRequest(email, password, baseUrl)
    }

    suspend fun logout(baseUrl: String, refreshToken: String) = withContext(Dispatchers.IO) {
        logoutRequest(refreshToken, baseUrl)
    }

    /**
     * Sends DELETE to /users/me with a fixed confirmation body. It returns the backend's "message"
     * field, or the built-in fallback text when the response has no such field.
     */
    suspend fun deleteAccount(baseUrl: String, token: String): String = withContext(Dispatchers.IO) {
        val response = requestJson(
            baseUrl = baseUrl,
            path = "/users/me",
            method = "DELETE",
            bearerToken = token,
            body = JSONObject().put("confirmation", "DELETE"),
        )
        response.optString(
            "message",
            "Account scheduled for deletion. You have 30 days to recover your account by logging in.",
        )
    }

    suspend fun forgotPassword(baseUrl: String, email: String): String = withContext(Dispatchers.IO) {
        forgotPasswordRequest(email, baseUrl)
    }

    suspend fun upsertMobileTranscription(
        baseUrl: String,
        token: String,
        mode: RecordingMode,
        title: String,
        transcript: String,
        summary: String?,
        insights: List<AssistantInsight>,
        language: String,
        durationSeconds: Int,
        saveRequestId: String?,
        speechProvider: String = "android",
    ): String = withContext(Dispatchers.IO) {
        // The returned id comes from optString, so it is an empty string rather than null when the
        // response carries no "id".
        val response = requestJson(
            baseUrl = baseUrl,
            path = "/transcriptions",
            method = "POST",
            bearerToken = token,
            body = transcriptionPayload(
                mode = mode,
                title = title,
                transcript = transcript,
                summary = summary,
                assistantInsights = insights,
                language = LanguageOptions.sanitize(language),
                durationSeconds = durationSeconds,
                clientRequestId = saveRequestId,
                aiProvider = RealtimeSpeechProvider.sanitize(speechProvider),
            ),
        )
        response.optString("id")
    }

    suspend fun createTypedNote(
        baseUrl: String,
        token: String,
        title: String,
        body: String,
        language: String,
    ): String = withContext(Dispatchers.IO) {
        createTypedNoteRequest(body, title, language, baseUrl, token)
    }

    /**
     * Array elements that are not objects, or that parseNote rejects for having a blank id, are
     * skipped silently. The list can therefore be shorter than the server's array.
     */
    suspend fun listNotes(baseUrl: String, token: String): List<MobileNote> = withContext(Dispatchers.IO) {
        val items = requestJsonArray(baseUrl, "/notes", "GET", token)
        buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                parseNote(item)?.let(::add)
            }
        }
    }

    suspend fun importLegacyNotes(baseUrl: String, token: String): Int = withContext(Dispatchers.IO) {
        // optInt yields 0 when "imported" is absent or not numeric, so 0 does not prove the call
        // imported nothing.
        requestJson(baseUrl, "/notes/import-legacy", "POST", token).optInt("imported")
    }

    suspend fun getNote(
        baseUrl: String,
        token: String,
        noteId: String,
    ): MobileNote = withContext(Dispatchers.IO) {
        // A parse failure (no non-blank id) becomes an IllegalStateException. HTTP failures arrive
        // earlier as BackendRequestException from requestText.
        requestJson(baseUrl, "/notes/${encodePathSegment(noteId)}", "GET", token)
            .let(::parseNote) ?: throw IllegalStateException("SolvoZo returned an invalid note.")
    }

    suspend fun createNote(
        baseUrl: String,
        token: String,
        title: String,
    ): MobileNote = withContext(Dispatchers.IO) {
        createNoteRequest(title, baseUrl, token)
    }

    suspend fun captureNote(
        baseUrl: String,
        token: String,
        title: String,
        text: String,
        source: MobileNoteEntrySource,
        clientRequestId: String?,
        cleanText: String? = null,
        audioDuration: Int? = null,
    ): MobileNote = withContext(Dispatchers.IO) {
        captureNoteRequest(title, clientRequestId, source, text, cleanText, audioDuration, baseUrl, token)
    }

    suspend fun appendNoteEntry(
        baseUrl: String,
        token: String,
        noteId: String,
        text: String,
        source: MobileNoteEntrySource,
        clientRequestId: String?,
        cleanText: String? = null,
        audioDuration: Int? = null,
        sourceTranscriptionId: String? = null,
    ): MobileNote = withContext(Dispatchers.IO) {
        appendNoteEntryRequest(
            clientRequestId,
            source,
            text,
            cleanText,
            audioDuration,
            sourceTranscriptionId,
            baseUrl,
            noteId,
            token,
        )
    }

    /**
     * This method has no withContext of its own. Each call it delegates to switches to IO itself.
     * Every branch raises the duration to at least 1, so a 0-second recording is sent as 1. The
     * same saveRequestId goes to whichever call finally runs.
     */
    suspend fun syncPendingRecording(
        baseUrl: String,
        token: String,
        record: PendingLocalRecording,
    ): String {
        return when (record.mode) {
            // A missing target note (404) falls back to capturing a new note.
            RecordingMode.QUICK_NOTE -> record.noteTargetId?.let { noteId ->
                try {
                    appendNoteEntry(
                        baseUrl = baseUrl,
                        token = token,
                        noteId = noteId,
                        text = record.transcript,
                        source = MobileNoteEntrySource.VOICE,
                        clientRequestId = record.saveRequestId,
                        audioDuration = record.durationSeconds.coerceAtLeast(1),
                    )
                } catch (error: BackendRequestException) {
                    // Only a 404 becomes null, which the elvis below turns into captureNote. Any
                    // other status is rethrown, so auth or server errors are never mistaken for a
                    // missing note. A null noteTargetId skips the append and goes straight to
                    // capture.
                    if (error.statusCode == 404) {
                        null
                    } else {
                        throw error
                    }
                }
            }?.id ?: captureNote(
                baseUrl = baseUrl,
                token = token,
                title = record.title,
                text = record.transcript,
                source = MobileNoteEntrySource.VOICE,
                clientRequestId = record.saveRequestId,
                audioDuration = record.durationSeconds.coerceAtLeast(1),
            ).id
            // Meetings and dictations are stored as transcriptions, and the result is the
            // transcription id rather than a note id.
            RecordingMode.MEETING,
            RecordingMode.DICTATION,
            -> upsertMobileTranscription(
                baseUrl = baseUrl,
                token = token,
                mode = record.mode,
                title = record.title,
                transcript = record.transcript,
                summary = record.summary,
                insights = record.insights,
                language = record.language,
                durationSeconds = record.durationSeconds.coerceAtLeast(1),
                saveRequestId = record.saveRequestId,
            )
        }
    }

    suspend fun updateNote(
        baseUrl: String,
        token: String,
        noteId: String,
        title: String,
    ): MobileNote = withContext(Dispatchers.IO) {
        // The title is trimmed before it is sent, so surrounding whitespace never reaches the
        // server.
        requestJson(
            baseUrl = baseUrl,
            path = "/notes/${encodePathSegment(noteId)}",
            method = "PATCH",
            bearerToken = token,
            body = JSONObject().put("title", title.trim()),
        ).let(::parseNote) ?: throw IllegalStateException("SolvoZo returned an invalid note.")
    }

    suspend fun setNotePinned(
        baseUrl: String,
        token: String,
        noteId: String,
        isPinned: Boolean,
    ): MobileNote = withContext(Dispatchers.IO) {
        requestJson(
            baseUrl = baseUrl,
            path = "/notes/${encodePathSegment(noteId)}/pin",
            method = "POST",
            bearerToken = token,
            body = JSONObject().put("isPinned", isPinned),
        ).let(::parseNote) ?: throw IllegalStateException("SolvoZo returned an invalid note.")
    }

    suspend fun regenerateNoteSummary(
        baseUrl: String,
        token: String,
        noteId: String,
    ): MobileNote = withContext(Dispatchers.IO) {
        requestJson(
            baseUrl = baseUrl,
            path = "/notes/${encodePathSegment(noteId)}/regenerate-summary",
            method = "POST",
            bearerToken = token,
        ).let(::parseNote) ?: throw IllegalStateException("SolvoZo returned an invalid note.")
    }

    suspend fun archiveNote(
        baseUrl: String,
        token: String,
        noteId: String,
    ) = withContext(Dispatchers.IO) {
        // The parsed response is discarded, and Unit is returned so callers see no JSON value.
        requestJson(
            baseUrl = baseUrl,
            path = "/notes/${encodePathSegment(noteId)}",
            method = "DELETE",
            bearerToken = token,
        )
        Unit
    }

    suspend fun exportNoteText(
        baseUrl: String,
        token: String,
        noteId: String,
    ): String = withContext(Dispatchers.IO) {
        // Calls requestText directly, so the export body comes back as raw text and is not parsed
        // as JSON.
        requestText(
            baseUrl,
            "/notes/${encodePathSegment(noteId)}/export",
            "GET",
            token,
            null,
            DEFAULT_CONNECT_TIMEOUT_MS,
            DEFAULT_READ_TIMEOUT_MS,
        )
    }

    suspend fun listRecentMobileTranscriptions(
        baseUrl: String,
        token: String,
    ): List<MobileHistoryItem> = withContext(Dispatchers.IO) {
        // The server is asked for at most MOBILE_HISTORY_LIMIT items, and the loop also caps at
        // that number in case more are returned. parseMobileHistoryItem then drops non-mobile
        // records, so fewer than 10 may come back.
        val items = requestJsonArray(
            baseUrl = baseUrl,
            path = "/transcriptions?limit=$MOBILE_HISTORY_LIMIT&includeContent=true&source=android",
            method = "GET",
            bearerToken = token,
        )
        buildList {
            for (index in 0 until minOf(items.length(), MOBILE_HISTORY_LIMIT)) {
                val item = items.optJSONObject(index) ?: continue
                parseMobileHistoryItem(item)?.let(::add)
            }
        }
    }

    suspend fun listTranscriptions(
        baseUrl: String,
        token: String,
        cursor: String? = null,
        search: String = "",
    ): MobileHistoryPage = withContext(Dispatchers.IO) {
        // Cursor and search are trimmed, left out when blank, and encoded when present. For
        // example, search " team sync " with no cursor gives limit=10&includeContent=true&search=
        // followed by the encoded "team sync".
        val queryParts = buildList {
            add("limit=$HISTORY_PAGE_SIZE")
            add("includeContent=true")
            cursor?.trim()?.takeIf { it.isNotBlank() }?.let {
                add("cursor=${encodeQueryValue(it)}")
            }
            search.trim().takeIf { it.isNotBlank() }?.let {
                add("search=${encodeQueryValue(it)}")
            }
        }
        val response = requestJsonArray(
            baseUrl = baseUrl,
            path = "/transcriptions?${queryParts.joinToString("&")}",
            method = "GET",
            bearerToken = token,
        )
        // The next cursor is the id of the last item that parsed, and it is offered only when the
        // raw array held exactly HISTORY_PAGE_SIZE elements. If every element fails to parse, the
        // cursor is null even for a full page.
        val items = buildList {
            for (index in 0 until response.length()) {
                val item = response.optJSONObject(index) ?: continue
                parseHistoryItem(item)?.let(::add)
            }
        }
        // Only a full page yields a cursor for the next one.
        MobileHistoryPage(items, items.lastOrNull()?.id?.takeIf { response.length() == HISTORY_PAGE_SIZE })
    }

    /**
     * Hidden styles are skipped. The prompt is trimmed and cut to STYLE_PROMPT_MAX_CHARACTERS
     * before the blank check. A style is kept only when its id, name and prompt are all non-blank,
     * while the category may be empty.
     */
    suspend fun listStyles(baseUrl: String, token: String): List<MobileStyle> = withContext(Dispatchers.IO) {
        val items = requestJsonArray(baseUrl, "/styles", "GET", token)
        buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                if (item.optBoolean("isHidden", false)) continue
                val id = item.optString("id").trim()
                val name = item.optString("name").trim()
                val prompt = item.optString("prompt").trim().take(STYLE_PROMPT_MAX_CHARACTERS)
                if (id.isNotBlank() && name.isNotBlank() && prompt.isNotBlank()) {
                    add(MobileStyle(id, name, prompt, item.optString("category").trim()))
                }
            }
        }
    }

    suspend fun updateMobileTranscriptionMetadata(
        baseUrl: String,
        token: String,
        item: MobileHistoryItem,
        title: String,
        category: String,
    ): MobileHistoryItem = withContext(Dispatchers.IO) {
        updateMobileTranscriptionMetadataRequest(title, category, baseUrl, item, token)
    }

    suspend fun updateTranscriptionSummary(
        baseUrl: String,
        token: String,
        itemId: String,
        transcript: String,
        summary: String,
        assistant: String,
    ) = withContext(Dispatchers.IO) {
        updateTranscriptionSummaryRequest(transcript, baseUrl, token, itemId, summary, assistant)
    }

    /**
     * Builds the POST body. The summary and the numbered insights form assistantText, which is
     * trimmed. When assistantText is not blank, it is prefixed to the transcript with a
     * "Transcript:" header. For example, summary "Done" and one insight (Risk, late) give
     * "Summary:\nDone\n\nAssistant insights:\n1. Risk: late" and then "\n\nTranscript:\n" followed
     * by the trimmed transcript.
     */
    private fun transcriptionPayload(
        mode: RecordingMode,
        title: String,
        transcript: String,
        summary: String?,
        assistantInsights: List<AssistantInsight>,
        language: String,
        durationSeconds: Int,
        clientRequestId: String?,
        aiProvider: String,
    ): JSONObject {
        val assistantText = buildString {
            if (!summary.isNullOrBlank()) {
                append("Summary:\n")
                append(summary.trim())
                append("\n\n")
            }
            if (assistantInsights.isNotEmpty()) {
                append("Assistant insights:\n")
                assistantInsights.forEachIndexed { index, insight ->
                    append(index + 1)
                    append(". ")
                    append(insight.title)
                    append(": ")
                    append(insight.content.trim())
                    append("\n")
                }
            }
        }.trim()
        val formattedTranscript = buildString {
            if (assistantText.isNotBlank()) {
                append(assistantText)
                append("\n\nTranscript:\n")
            }
            append(transcript.trim())
        }
        // rawTranscript keeps the untrimmed text, and description is capped at
        // DESCRIPTION_MAX_CHARACTERS. A null clientRequestId leaves that key out, because
        // org.json's put with a null value removes the mapping. A blank title falls back to the
        // mode's displayName.
        val payload = JSONObject()
            .put("title", title.ifBlank { mode.displayName })
            .put("description", assistantText.take(DESCRIPTION_MAX_CHARACTERS))
            .put("audioUrl", "android://${mode.tag}")
            .put("audioFileName", "${mode.tag}.pcm")
            .put("audioDuration", durationSeconds.coerceAtLeast(1))
            .put("rawTranscript", transcript)
            .put("formattedTranscript", formattedTranscript)
            .put("language", LanguageOptions.sanitize(language))
            .put("aiProvider", RealtimeSpeechProvider.sanitize(aiProvider))
            .put("clientRequestId", clientRequestId)
            .put("tags", JSONArray(listOf("android", "mobile", mode.tag)))
        // Only meetings get meetingTitle and meetingPlatform. For meetings the raw title is used
        // here, even when the "title" field fell back to displayName.
        if (mode == RecordingMode.MEETING) {
            payload.put("meetingTitle", title).put("meetingPlatform", "android")
        }
        return payload
    }

    /**
     * Returns null for any record that fails isMobileTranscription. Otherwise it defers entirely
     * to parseHistoryItem.
     */
    internal fun parseMobileHistoryItem(item: JSONObject): MobileHistoryItem? {
        return if (isMobileTranscription(item)) parseHistoryItem(item) else null
    }

    /**
     * A note without a non-blank id yields null. Each entry prefers cleanText and falls back to
     * rawText, and entries lacking an id or any text are dropped. An unknown source becomes TEXT,
     * and an audioDuration that is missing or not positive becomes null. Entries are sorted by
     * createdAtMs in ascending order.
     */
    internal fun parseNote(item: JSONObject): MobileNote? {
        val id = item.optString("id").trim()
        if (id.isBlank()) {
            return null
        }
        val entries = buildList {
            val array = item.optJSONArray("entries") ?: JSONArray()
            for (index in 0 until array.length()) {
                val entry = array.optJSONObject(index) ?: continue
                val entryId = entry.optString("id").trim()
                val text = entry.optString("cleanText").trim().ifBlank { entry.optString("rawText").trim() }
                if (entryId.isBlank() || text.isBlank()) {
                    continue
                }
                add(
                    MobileNoteEntry(
                        id = entryId,
                        source = runCatching {
                            MobileNoteEntrySource.valueOf(entry.optString("source"))
                        }.getOrDefault(MobileNoteEntrySource.TEXT),
                        text = text,
                        createdAtMs = parseInstantMs(entry.optString("createdAt")),
                        audioDuration = entry.optInt("audioDuration").takeIf { it > 0 },
                    ),
                )
            }
        }.sortedBy { it.createdAtMs }
        // The title defaults to "Note", and an unrecognised summaryStatus defaults to PENDING.
        // entryCount trusts _count.entries when that object exists and otherwise counts the parsed
        // entries. The server count can differ from entries.size when some entries were dropped.
        return MobileNote(
            id = id,
            title = item.optString("title").trim().ifBlank { "Note" },
            summary = item.optString("summary").trim(),
            summaryStatus = runCatching {
                MobileNoteSummaryStatus.valueOf(item.optString("summaryStatus"))
            }.getOrDefault(MobileNoteSummaryStatus.PENDING),
            summaryError = item.optString("summaryError").trim(),
            isPinned = item.optBoolean("isPinned"),
            lastEntryAtMs = parseInstantMs(item.optString("lastEntryAt")),
            entries = entries,
            entryCount = item.optJSONObject("_count")?.optInt("entries") ?: entries.size,
        )
    }

    /**
     * The kind is chosen in order: meeting markers first, then the typed-note markers, then the
     * quick-note markers, then a meeting object or a meetingTitle, and otherwise VOICE_NOTE. A
     * record tagged both android_meeting and android_quick_note is therefore a MEETING.
     */
    private fun parseHistoryItem(item: JSONObject): MobileHistoryItem? {
        val id = item.optString("id").trim()
        if (id.isBlank()) return null
        val tags = item.optJSONArray("tags").toStringSet()
        val audioUrl = item.optString("audioUrl")
        val isMeeting = item.optString("recordKind").lowercase() == "meeting" ||
            "android_meeting" in tags ||
            audioUrl == "android://android_meeting"
        val isTypedNote = "android_typed_note" in tags || audioUrl == "android://android_typed_note"
        val isQuickNote = item.optString("recordKind").lowercase() == "quick_note" ||
            "android_quick_note" in tags ||
            audioUrl == "android://android_quick_note"
        val kind = when {
            isMeeting -> MobileRecordKind.MEETING
            isTypedNote -> MobileRecordKind.TEXT_NOTE
            isQuickNote -> MobileRecordKind.VOICE_NOTE
            item.optJSONObject("meeting") != null -> MobileRecordKind.MEETING
            item.optString("meetingTitle").isNotBlank() -> MobileRecordKind.MEETING
            else -> MobileRecordKind.VOICE_NOTE
        }
        // content prefers rawTranscript, then formattedTranscript, then previewText. exportContent
        // prefers the formatted text over the raw text. preview is the first non-blank line of
        // content, cut to 240 characters.
        val raw = item.optString("rawTranscript").trim()
        val formatted = item.optString("formattedTranscript").trim()
        val preview = item.optString("previewText").trim()
        val transcript = raw.ifBlank { formatted.ifBlank { preview } }.trim()
        val displayTranscript = formatted.ifBlank { raw }.trim()
        val previewText = transcript.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
        val createdAtMs = parseInstantMs(item.optString("createdAt"))
        // The title is not trimmed, and only a blank title is replaced. category is taken from the
        // first tag starting with "category:" in any case, using the text after the first colon,
        // trimmed. For example, "Category: Work" gives "Work".
        return MobileHistoryItem(
            id = id,
            title = item.optString("title").ifBlank { if (kind == MobileRecordKind.MEETING) "Meeting" else "Note" },
            preview = previewText.take(240),
            content = transcript,
            exportContent = displayTranscript,
            description = item.optString("description").trim(),
            kind = kind,
            createdAtMs = createdAtMs,
            category = tags.firstNotNullOfOrNull { tag ->
                tag.takeIf { it.startsWith(CATEGORY_TAG_PREFIX, ignoreCase = true) }
                    ?.substringAfter(":")
                    ?.trim()
            }.orEmpty(),
            tags = tags,
            durationSeconds = item.optInt("audioDuration").takeIf { it > 0 },
        )
    }

    /**
     * getJSONObject and getString throw JSONException when user, tokens, the user id, accessToken
     * or refreshToken is missing. Only the email is optional and defaults to empty.
     */
    internal fun parseAuthResponse(response: JSONObject): UserSession {
        val user = response.getJSONObject("user")
        val tokens = response.getJSONObject("tokens")
        return UserSession(
            userId = user.getString("id"),
            email = user.optString("email", ""),
            accessToken = tokens.getString("accessToken"),
            refreshToken = tokens.getString("refreshToken"),
        )
    }

    /**
     * The whole response body must be a JSON object, or the JSONObject constructor throws.
     */
    internal fun requestJson(
        baseUrl: String,
        path: String,
        method: String,
        bearerToken: String?,
        body: JSONObject? = null,
        connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
    ): JSONObject {
        return JSONObject(requestText(baseUrl, path, method, bearerToken, body, connectTimeoutMs, readTimeoutMs))
    }

    private fun requestJsonArray(
        baseUrl: String,
        path: String,
        method: String,
        bearerToken: String?,
    ): JSONArray {
        return JSONArray(requestText(baseUrl, path, method, bearerToken, null, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS))
    }

    private fun requestText(
        baseUrl: String,
        path: String,
        method: String,
        bearerToken: String?,
        body: JSONObject?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): String {
        // Trailing slashes are stripped from baseUrl, and every path starts with "/". A base
        // ending in "/api/" plus "/notes" therefore yields ".../api/notes" with a single slash.
        val url = URL(baseUrl.trimEnd('/') + path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            // The Authorization header is sent only when a token is supplied, as with
            // unauthenticated calls such as login.
            if (bearerToken != null) {
                setRequestProperty("Authorization", "Bearer $bearerToken")
            }
            if (body != null) {
                // doOutput is set only when there is a body, because HttpURLConnection switches a
                // GET to POST once output is enabled.
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            body?.let {
                connection.outputStream.use { output ->
                    output.write(it.toString().toByteArray(Charsets.UTF_8))
                }
            }
            // Reading responseCode sends the request. Non-2xx statuses are read from errorStream,
            // which can be null, so the safe call and orEmpty turn that case into an empty string.
            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val responseText = stream?.use { input ->
                BufferedReader(InputStreamReader(input)).use { it.readText() }
            }.orEmpty()
            if (responseCode !in 200..299) {
                // The error body is parsed as JSON for its "message". If the body is not JSON, or
                // the message is blank, the text falls back to "Backend request failed (503)" for
                // a 503, for example.
                val backendMessage = runCatching { JSONObject(responseText).optString("message") }.getOrNull()
                throw BackendRequestException(
                    statusCode = responseCode,
                    message = backendMessage?.takeIf { it.isNotBlank() } ?: "Backend request failed ($responseCode)",
                )
            }
            return responseText
        } finally {
            // disconnect runs on both return and throw, so each request releases its connection
            // whatever the outcome.
            connection.disconnect()
        }
    }

    /**
     * Both the mobile history limit and the page size are 10. The default timeouts are 20 seconds
     * to connect and 60 seconds to read, given in milliseconds as HttpURLConnection expects.
     */
    companion object {
        private const val MOBILE_HISTORY_LIMIT = 10
        private const val HISTORY_PAGE_SIZE = 10
        internal const val DESCRIPTION_MAX_CHARACTERS = 32_000
        private const val STYLE_PROMPT_MAX_CHARACTERS = 64_000
        private const val CATEGORY_TAG_PREFIX = "category:"
        private const val DEFAULT_CONNECT_TIMEOUT_MS = 20_000
        private const val DEFAULT_READ_TIMEOUT_MS = 60_000
        internal const val LOGOUT_TIMEOUT_MS = 2_000
    }
}
