package com.solvozo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LibraryRulesTest {
    private fun item(content: String = "", exportContent: String = "", description: String = "") = MobileHistoryItem(
        id = "r1", title = "Call", preview = "", content = content, exportContent = exportContent,
        description = description, kind = MobileRecordKind.MEETING, createdAtMs = 0L,
    )

    @Test
    fun historyDetailTakesSectionsFromTheExportThenTheDescription() {
        // A regenerated record: every section stands in the export text, the transcript after its marker.
        assertEquals(
            HistoryDetailContent("We met.", "Ship Friday.", "Ask about pricing."),
            HistoryDetailParser.parse(item(exportContent = "Summary:\nShip Friday.\n\nAssistant insights:\nAsk about pricing.\n\nTranscript:\nWe met.")),
        )
        // A synced record: the export is the plain transcript, so summary and assistant come from the description.
        assertEquals(
            HistoryDetailContent("We met.", "Ship Friday.", "Ask about pricing."),
            HistoryDetailParser.parse(item(content = "We met.", exportContent = "We met.", description = "Summary:\nShip Friday.\n\nAssistant insights:\nAsk about pricing.")),
        )
        // Without markers the description is the whole summary and there is no assistant text; with no content
        // the whole export is the transcript.
        assertEquals(
            HistoryDetailContent("Formatted text.", "Short recap.", ""),
            HistoryDetailParser.parse(item(exportContent = " Formatted text. ", description = "Short recap.")),
        )
    }

    @Test
    fun summaryStyleResolvesSavedIdThenMeetingSummaryThenSummaryCategoryThenFirst() {
        val first = MobileStyle("a", "Action items", "p", "follow-up")
        val summaryCategory = MobileStyle("b", "Concise", "p", "SUMMARY")
        val meetingSummary = MobileStyle("c", "meeting summary", "p", "notes")
        val styles = listOf(first, summaryCategory, meetingSummary)
        assertNull(SummaryStyleSelection.resolve(MobileSettings(summaryStyleId = "a"), emptyList()))
        assertEquals(first, SummaryStyleSelection.resolve(MobileSettings(summaryStyleId = "a"), styles))
        assertEquals(meetingSummary, SummaryStyleSelection.resolve(MobileSettings(summaryStyleId = "gone"), styles))
        assertEquals(summaryCategory, SummaryStyleSelection.resolve(MobileSettings(), listOf(first, summaryCategory)))
        assertEquals(first, SummaryStyleSelection.resolve(MobileSettings(), listOf(first)))
    }

    @Test
    fun languageCodesAreSanitizedToListedCodesOrEnglish() {
        assertEquals(listOf("en", "en", "en", "pl", "zh-HK"), listOf(null, " ", "xx", " PL ", "ZH-hk").map(LanguageOptions::sanitize))
        assertEquals("Chinese (Cantonese)", LanguageOptions.labelFor("zh-hk"))
        assertEquals("English", LanguageOptions.labelFor("klingon"))
    }
}
