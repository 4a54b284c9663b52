/*
 * Insight record whose id and creation time default to a random UUID and the current time.
 */
package com.solvozo.app

import java.util.UUID

data class AssistantInsight(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val content: String,
    val createdAtMs: Long = System.currentTimeMillis(),
    val references: List<AssistantReference> = emptyList()
)
