/*
 * Splits a history item into transcript, summary and assistant text. The transcript is the item's
 * content, or the export text after its Transcript marker when the content is blank. The summary
 * and assistant sections are cut from the export header before that marker, and fall back to the
 * same sections in the description when blank.
 */
package com.solvozo.app

internal object HistoryDetailParser {
    fun parse(item: MobileHistoryItem): HistoryDetailContent {
        val exportContent = item.exportContent.trim()
        val transcript = item.content
            .ifBlank { exportContent.substringAfter("Transcript:\n", exportContent) }
            .trim()
        // Empty when the export has no transcript marker, so both sections then come from the
        // description.
        val exportHeader = exportContent.substringBefore("\n\nTranscript:\n", "")
        val exportSummary = exportHeader.substringAfter("Summary:\n", "")
            .substringBefore("\n\nAssistant insights:")
            .trim()
        val description = item.description.trim()
        val summary = exportSummary.ifBlank {
            description.substringAfter("Summary:\n", description)
                .substringBefore("\n\nAssistant insights:")
                .trim()
        }
        val exportAssistant = exportHeader.substringAfter("Assistant insights:\n", "")
            .trim()
        val assistant = exportAssistant.ifBlank {
            description.substringAfter("Assistant insights:\n", "")
                .trim()
        }
        return HistoryDetailContent(
            transcript = transcript,
            summary = summary,
            assistant = assistant
        )
    }
}
