/*
 * Turns one raw line into an insight, using a leading category label as the title when there is
 * one.
 */
package com.solvozo.app

object AssistantInsightParser {
    private val categoryPattern = Regex(
        pattern = """^(ACTION|DECISION|OPEN QUESTION|RISK|BUYING SIGNAL|FOLLOW-UP|CONTEXT|INSIGHT)\s*:\s*(.+)$""",
        option = RegexOption.IGNORE_CASE
    )

    fun parse(raw: String, createdAtMs: Long = System.currentTimeMillis()): AssistantInsight {
        val trimmed = raw.trim()
        val match = categoryPattern.find(trimmed)
        val title = match?.groupValues?.get(1)
            ?.lowercase()
            ?.replaceFirstChar { char -> char.uppercaseChar() }
            ?: "Insight"
        // "risk: churn" gives the title "Risk" and the content "churn". Without a label match, the
        // title is "Insight" and the whole trimmed text becomes the content.
        val content = match?.groupValues?.get(2)?.trim().orEmpty().ifBlank { trimmed }
        return AssistantInsight(title = title, content = content, createdAtMs = createdAtMs)
    }
}
