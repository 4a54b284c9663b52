/*
 * Holds one piece of transcript text, with the id defaulting to a random UUID and createdAtMs to
 * the current wall-clock time.
 */
package com.solvozo.app

import java.util.UUID

data class TranscriptSegment(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val speaker: String? = null,
    val confidence: Double? = null,
    val createdAtMs: Long = System.currentTimeMillis(),
)
