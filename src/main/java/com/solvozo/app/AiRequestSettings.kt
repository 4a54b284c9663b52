/*
 * Turns the stored provider, model and custom prompt plus per-request options into the provider
 * field and key/value map used to start an AI transform.
 */
package com.solvozo.app

data class AiRequestSettings(
    val provider: String = "",
    val model: String = "",
    val customPrompt: String = "",
) {
    fun toSocketPayload(
        transcript: String,
        instruction: String,
        useCustomPrompt: Boolean = true,
        requestId: String? = null,
        operationKind: String? = null,
        assistantSessionId: String? = null,
        researchQuery: String? = null,
        ragEnabled: Boolean? = null,
        enableInternetSearch: Boolean? = null,
        projectId: String? = null,
        assistantCooldownSeconds: Int? = null,
        instructionAsContext: Boolean = false,
    ): AiSocketPayload {
        val normalizedProvider = provider.trim()
        // The custom prompt is used only when useCustomPrompt is true and it is non-blank after
        // trimming; a prompt of only spaces trims to blank, so the caller's instruction is kept.
        val effectiveInstruction = if (useCustomPrompt) {
            customPrompt.trim().ifBlank { instruction }
        } else {
            instruction
        }
        return AiSocketPayload(
            provider = normalizedProvider,
            values = buildMap {
                put("transcript", transcript)
                // The chosen instruction goes under exactly one key: contextText when
                // instructionAsContext is set, otherwise quickActionInstruction.
                put(if (instructionAsContext) "contextText" else "quickActionInstruction", effectiveInstruction)
                // The trimmed provider is always the payload's provider field, and it is also
                // copied into the map when it is non-blank.
                if (normalizedProvider.isNotBlank()) {
                    put("provider", normalizedProvider)
                }
                // Each optional string is trimmed and left out when null or blank. This holds for
                // requestId, operationKind, assistantSessionId, researchQuery and projectId, so
                // none of these keys is sent empty.
                requestId?.trim()?.takeIf { it.isNotBlank() }?.let {
                    put("requestId", it)
                }
                operationKind?.trim()?.takeIf { it.isNotBlank() }?.let {
                    put("operationKind", it)
                }
                assistantSessionId?.trim()?.takeIf { it.isNotBlank() }?.let {
                    put("assistantSessionId", it)
                }
                researchQuery?.trim()?.takeIf { it.isNotBlank() }?.let {
                    put("researchQuery", it)
                }
                // Booleans and the cooldown are added whenever they are non-null, so false and
                // zero are still sent.
                ragEnabled?.let { put("ragEnabled", it) }
                enableInternetSearch?.let { put("enableInternetSearch", it) }
                projectId?.trim()?.takeIf { it.isNotBlank() }?.let {
                    put("projectId", it)
                }
                assistantCooldownSeconds?.let {
                    put("assistantCooldownSeconds", it)
                }
                // A blank model is left out, so the map carries no model key in that case.
                model.trim().takeIf { it.isNotBlank() }?.let {
                    put("model", it)
                }
            },
        )
    }
}
