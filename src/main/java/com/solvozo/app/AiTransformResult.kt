/*
 * Trimmed reply text paired with references parsed from the completion payload.
 */
package com.solvozo.app

internal data class AiTransformResult(
    val text: String,
    val references: List<AssistantReference>,
)
