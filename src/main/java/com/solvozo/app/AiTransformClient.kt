/*
 * Runs AI text transforms over a Socket.IO connection to the /ai namespace, opening a fresh socket
 * for each attempt. Public methods choose an instruction, a timeout and options, then funnel into
 * runQuickActionDetailed. That method checks that the current session belongs to expectedUserId
 * and runs one attempt. If the attempt fails as unauthorized, it refreshes the session and retries
 * once. Each attempt emits transform:start on connect, collects chunks and waits for a complete or
 * error event keyed by a random requestId, then tears the socket down.
 */
package com.solvozo.app

import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray?.forEachObject(block: (JSONObject) -> Unit) {
    val array = this ?: return
    for (index in 0 until array.length()) {
        array.optJSONObject(index)?.let(block)
    }
}

/**
 * Bound to one user for its whole life: every request first compares the current session's userId
 * with expectedUserId. requestSettings supplies the provider, model and custom prompt for every
 * payload.
 */
internal class AiTransformClient(
    private val baseUrl: String,
    private val sessionCoordinator: AuthSessionCoordinator,
    private val requestSettings: AiRequestSettings = AiRequestSettings(),
    private val expectedUserId: String,
) {
    /**
     * The only caller that passes useCustomPrompt as true, so a non-blank stored custom prompt
     * replaces this built-in instruction. It also gets the longest timeout, 90 s.
     */
    suspend fun generateMeetingSummary(transcript: String): String {
        return runQuickAction(
            transcript = transcript,
            instruction = """
            Turn this live meeting transcript into a concise, useful field summary.
            Include:
            - Key discussion points
            - Decisions
            - Action items with owners if mentioned
            - Customer or exhibition context worth remembering
            Do not invent names, dates, products, or commitments.
            """.trimIndent(),
            timeoutMs = 90_000,
            useCustomPrompt = true,
        )
    }

    /**
     * The reply text and references are parsed into a MeetingIntelligenceResult instead of being
     * returned as plain text.
     */
    suspend fun generateAssistantInsight(
        transcript: String,
        previousInsights: List<AssistantInsight>,
        isAutomatic: Boolean,
        assistantSessionId: String,
        ragEnabled: Boolean,
        enableInternetSearch: Boolean,
    ): MeetingIntelligenceResult {
        // The built request supplies the prompt, the system instruction and the research query
        // sent with the call.
        val request = MeetingIntelligenceRequest.build(
            transcript = transcript,
            previousInsights = previousInsights,
            isAutomatic = isAutomatic,
            ragEnabled = ragEnabled,
            enableInternetSearch = enableInternetSearch,
        )
        // The prompt travels as the transcript, and the system instruction goes as contextText
        // because instructionAsContext is true. operationKind separates automatic runs from manual
        // ones, and the stored custom prompt is ignored.
        val result = runQuickActionDetailed(
            transcript = request.prompt,
            instruction = request.systemInstruction,
            timeoutMs = 75_000,
            useCustomPrompt = false,
            operationKind = if (isAutomatic) {
                "meeting-assistant-auto"
            } else {
                "meeting-assistant-manual"
            },
            assistantSessionId = assistantSessionId,
            researchQuery = request.researchQuery,
            ragEnabled = ragEnabled,
            enableInternetSearch = enableInternetSearch,
            assistantCooldownSeconds = 75,
            instructionAsContext = true,
        )
        return MeetingIntelligenceContract.parse(
            result.text,
            result.references,
        )
    }

    /**
     * Like polishDictation, this ignores the stored custom prompt and allows 75 s.
     */
    suspend fun generateQuickNoteSummary(note: String): String {
        return runQuickAction(
            transcript = note,
            instruction = """
                Summarize this dictated quick note into a concise, useful note.
                Preserve the user's meaning and do not invent names, dates, products, or commitments.
                Include short bullet points for tasks, decisions, or follow-ups when they exist.
                Return only the summary.
            """.trimIndent(),
            timeoutMs = 75_000,
            useCustomPrompt = false,
        )
    }

    suspend fun polishDictation(text: String): String {
        return runQuickAction(
            transcript = text,
            instruction = """
                Polish this dictated text for insertion into another app.
                Keep the wording natural, remove filler words, add punctuation, and preserve the user's intent.
                Return only the final text.
            """.trimIndent(),
            timeoutMs = 75_000,
            useCustomPrompt = false,
        )
    }

    /**
     * Same as runQuickActionDetailed, but it keeps only the text and drops the references.
     */
    private suspend fun runQuickAction(
        transcript: String,
        instruction: String,
        timeoutMs: Long,
        useCustomPrompt: Boolean,
        operationKind: String? = null,
        assistantSessionId: String? = null,
        researchQuery: String? = null,
        ragEnabled: Boolean? = null,
        enableInternetSearch: Boolean? = null,
        assistantCooldownSeconds: Int? = null,
        instructionAsContext: Boolean = false,
    ): String {
        return runQuickActionDetailed(
            transcript = transcript,
            instruction = instruction,
            timeoutMs = timeoutMs,
            useCustomPrompt = useCustomPrompt,
            operationKind = operationKind,
            assistantSessionId = assistantSessionId,
            researchQuery = researchQuery,
            ragEnabled = ragEnabled,
            enableInternetSearch = enableInternetSearch,
            assistantCooldownSeconds = assistantCooldownSeconds,
            instructionAsContext = instructionAsContext,
        ).text
    }

    private suspend fun runQuickActionDetailed(
        transcript: String,
        instruction: String,
        timeoutMs: Long,
        useCustomPrompt: Boolean,
        operationKind: String? = null,
        assistantSessionId: String? = null,
        researchQuery: String? = null,
        ragEnabled: Boolean? = null,
        enableInternetSearch: Boolean? = null,
        assistantCooldownSeconds: Int? = null,
        instructionAsContext: Boolean = false,
    ): AiTransformResult {
        // The timeout sits inside the IO context and covers the session check, the first attempt,
        // any refresh and the retry together. With 75_000 ms, a first attempt failing after 60 s
        // leaves about 15 s for refresh and retry. After that, withTimeout's cancellation
        // exception escapes, because this catch does not handle it.
        return withContext(Dispatchers.IO) {
            withTimeout(timeoutMs) {
                val session = sessionCoordinator.currentSession()
                // This check runs before any socket opens. If the session now belongs to another
                // user, the call fails with SessionChangedException and no request uses that
                // session's token.
                if (session.userId != expectedUserId) throw SessionChangedException()
                try {
                    runQuickActionAttempt(
                        transcript = transcript,
                        instruction = instruction,
                        useCustomPrompt = useCustomPrompt,
                        token = session.accessToken,
                        operationKind = operationKind,
                        assistantSessionId = assistantSessionId,
                        researchQuery = researchQuery,
                        ragEnabled = ragEnabled,
                        enableInternetSearch = enableInternetSearch,
                        assistantCooldownSeconds = assistantCooldownSeconds,
                        instructionAsContext = instructionAsContext,
                    )
                } catch (error: AiSocketRequestException) {
                    // A rejected token gets one retry with a refreshed session.
                    if (!error.isUnauthorized) throw error
                    // The refresh receives the rejected token and its user. If the second attempt
                    // fails, even as unauthorized again, the error is not caught and propagates.
                    val refreshed =
                        sessionCoordinator.refreshAfterRejection(
                            session.accessToken,
                            session.userId,
                        )
                    runQuickActionAttempt(
                        transcript = transcript,
                        instruction = instruction,
                        useCustomPrompt = useCustomPrompt,
                        token = refreshed.accessToken,
                        operationKind = operationKind,
                        assistantSessionId = assistantSessionId,
                        researchQuery = researchQuery,
                        ragEnabled = ragEnabled,
                        enableInternetSearch = enableInternetSearch,
                        assistantCooldownSeconds = assistantCooldownSeconds,
                        instructionAsContext = instructionAsContext,
                    )
                }
            }
        }
    }

    /**
     * One request over one new socket. All listeners are registered before connect, and the
     * coroutine suspends on the deferred until a terminal event arrives or the call is cancelled.
     */
    private suspend fun runQuickActionAttempt(
        transcript: String,
        instruction: String,
        useCustomPrompt: Boolean,
        token: String,
        operationKind: String?,
        assistantSessionId: String?,
        researchQuery: String?,
        ragEnabled: Boolean?,
        enableInternetSearch: Boolean?,
        assistantCooldownSeconds: Int?,
        instructionAsContext: Boolean,
    ): AiTransformResult {
        val completion = CompletableDeferred<AiTransformResult>()
        val chunks = StringBuilder()
        val socket = createSocket(token)
        // Each attempt gets a fresh random id, and chunk, complete and error events carrying any
        // other id are ignored, so a retry never mixes with earlier output.
        val requestId = UUID.randomUUID().toString()

        // The start request is emitted only after the connection handshake, which carries the
        // token, succeeds.
        socket.on(Socket.EVENT_CONNECT) {
            socket.emit(
                "transform:start",
                requestSettings.toSocketPayload(
                    transcript = transcript,
                    instruction = instruction,
                    useCustomPrompt = useCustomPrompt,
                    requestId = requestId,
                    operationKind = operationKind,
                    assistantSessionId = assistantSessionId,
                    researchQuery = researchQuery,
                    ragEnabled = ragEnabled,
                    enableInternetSearch = enableInternetSearch,
                    assistantCooldownSeconds = assistantCooldownSeconds,
                    instructionAsContext = instructionAsContext,
                ).toJsonObject(),
            )
        }

        socket.on("transform:chunk") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            // optString yields an empty string when requestId is missing, which never equals the
            // UUID, so such chunks are dropped.
            if (payload.optString("requestId") != requestId) return@on
            chunks.append(payload.optString("chunk"))
        }

        socket.on("transform:complete") { args ->
            val payload = args.firstOrNull() as? JSONObject
            // A null or non-object payload also fails this check, because null never equals
            // requestId.
            if (payload?.optString("requestId") != requestId) return@on
            // A non-blank result field wins; otherwise the streamed chunks are used. For example,
            // chunks "Hel" and "lo " with an empty result give "Hello ", which is trimmed to
            // "Hello".
            val result = payload?.optString("result")?.takeIf { it.isNotBlank() } ?: chunks.toString()
            // The first terminal event settles the deferred, and later complete or error events
            // leave it unchanged.
            if (!completion.isCompleted) {
                completion.complete(
                    AiTransformResult(
                        text = result.trim(),
                        references = parseReferences(payload),
                    ),
                )
            }
        }

        socket.on("transform:error") { args ->
            val payload = args.firstOrNull() as? JSONObject
            // Errors are filtered by requestId like the other events. The message and the
            // unauthorized flag both come from the same args.
            if (payload?.optString("requestId") == requestId && !completion.isCompleted) {
                completion.completeExceptionally(socketRequestException(args))
            }
        }

        // Connect errors are not filtered by requestId, so any one fails the attempt. An
        // unauthorized message here is what lets the caller refresh and retry.
        socket.on(Socket.EVENT_CONNECT_ERROR) { args ->
            if (!completion.isCompleted) {
                completion.completeExceptionally(socketRequestException(args))
            }
        }

        // The finally block runs on success, error and timeout cancellation alike. off() first
        // removes every listener so late events cannot reach this attempt, and then the socket is
        // disconnected and closed.
        try {
            socket.connect()
            return completion.await()
        } finally {
            socket.off()
            socket.disconnect()
            socket.close()
        }
    }

    /**
     * A null payload gives an empty list. Otherwise document references come first, then web
     * results. Array entries that are not JSON objects are skipped, and a missing or blank
     * documentName falls back to a fixed title.
     */
    private fun parseReferences(payload: JSONObject?): List<AssistantReference> {
        if (payload == null) return emptyList()
        val references = mutableListOf<AssistantReference>()
        payload.optJSONArray("references")?.let { values ->
            for (index in 0 until values.length()) {
                val value = values.optJSONObject(index) ?: continue
                references += AssistantReference(
                    title = value.optString("documentName", "Account document")
                        .trim()
                        .ifBlank { "Account document" },
                    kind = "document",
                )
            }
        }
        payload.optJSONArray("webSearchResults")?.let { values ->
            for (index in 0 until values.length()) {
                val value = values.optJSONObject(index) ?: continue
                // Web URLs pass through AssistantReferencePolicy.safeWebUrl before being stored,
                // and a missing or blank title falls back to a fixed text.
                references += AssistantReference(
                    title = value.optString("title", "Web source")
                        .trim()
                        .ifBlank { "Web source" },
                    url = AssistantReferencePolicy.safeWebUrl(value.optString("url")),
                    kind = "web",
                )
            }
        }
        // The combined list is returned only after AssistantReferencePolicy.normalize.
        return AssistantReferencePolicy.normalize(references)
    }

    /**
     * The token goes in the handshake auth map. forceNew gives each attempt its own connection
     * rather than a shared manager, reconnection is off, and only the websocket transport is used.
     */
    private fun createSocket(token: String): Socket {
        val options =
            IO.Options.builder()
                .setAuth(mapOf("token" to token))
                .setForceNew(true)
                .setReconnection(false)
                .setTransports(arrayOf("websocket"))
                .build()

        // Trailing slashes are stripped before the /ai namespace is appended, so a base URL with
        // or without a final slash gives the same address.
        return IO.socket(URI.create("${baseUrl.trimEnd('/')}/ai"), options)
    }

    /**
     * A fixed fallback text is used when there is no argument or the JSON object lacks a message.
     * A Throwable with no message also gets the fallback, and any other value uses toString.
     */
    private fun readSocketMessage(args: Array<out Any>): String {
        return when (val payload = args.firstOrNull()) {
            is JSONObject -> payload.optString("message", "AI request failed")
            is Throwable -> payload.message ?: "AI request failed"
            null -> "AI request failed"
            else -> payload.toString()
        }
    }

    /**
     * The same text becomes the exception message and the input to AuthFailureDetector, so whether
     * the caller retries depends only on that text.
     */
    private fun socketRequestException(args: Array<out Any>): AiSocketRequestException {
        val message = readSocketMessage(args)
        return AiSocketRequestException(
            message = message,
            isUnauthorized = AuthFailureDetector.isUnauthorized(message),
        )
    }
}
