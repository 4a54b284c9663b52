/*
 * Immutable history record carrying display and export text, a kind, a creation time, and optional
 * category, tags and duration.
 */
package com.solvozo.app

data class MobileHistoryItem(
    val id: String,
    val title: String,
    val preview: String,
    val content: String,
    val exportContent: String,
    val description: String = "",
    val kind: MobileRecordKind,
    val createdAtMs: Long,
    val category: String = "",
    val tags: Set<String> = emptySet(),
    val durationSeconds: Int? = null,
)
