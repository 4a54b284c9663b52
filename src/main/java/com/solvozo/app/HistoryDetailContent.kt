/*
 * Holds the transcript, summary and assistant text shown for one history item.
 */
package com.solvozo.app

internal data class HistoryDetailContent(
    val transcript: String,
    val summary: String,
    val assistant: String
)
