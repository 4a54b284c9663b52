/*
 * Immutable snapshot of what the live assistant panel displays and allows.
 */
package com.solvozo.app

data class LiveAssistantPresentation(
    val statusLabel: String,
    val insightCount: Int,
    val latestInsight: AssistantInsight?,
    val insights: List<AssistantInsight>,
    val canAnalyze: Boolean,
    val isAnalyzing: Boolean
)
