/*
 * Immutable saved note whose id and creation time default to a random UUID and the current clock.
 */
package com.solvozo.app

import java.util.UUID

data class SavedQuickNote(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val transcript: String,
    val cleanText: String,
    val savedTranscriptionId: String?,
    val createdAtMs: Long = System.currentTimeMillis()
)
