/*
 * Checks BackendClient.parseNote's cleanup of a note from JSON (entry order, dropped entries,
 * defaults for blank or unknown values) and that ShortcutLaunchPolicy turns only the two note
 * shortcut actions into launch actions.
 */
package com.solvozo.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NotesRulesTest {
    /**
     * cleanText is put only when it is given, so the other entries test the fallback to rawText.
     */
    private fun entry(id: String, createdAt: String, rawText: String, cleanText: String? = null, source: String = "VOICE") =
        JSONObject().put("id", id).put("createdAt", createdAt).put("rawText", rawText).put("source", source)
            .apply { if (cleanText != null) put("cleanText", cleanText) }

    @Test
    fun parsedNoteOrdersEntriesByCreationAndDropsUnusableOnes() {
        val note = BackendClient().parseNote(
            JSONObject().put("id", "n1").put("title", "  ").put("isPinned", true)
                .put("lastEntryAt", "2025-01-03T00:00:00Z").put("summaryStatus", "unknown")
                .put(
                    "entries",
                    JSONArray()
                        .put(entry("late", "2025-01-03T00:00:00Z", "raw", cleanText = "clean"))
                        .put(entry("early", "2025-01-01T00:00:00Z", "first", source = "dictation"))
                        .put(entry("blank", "2025-01-02T00:00:00Z", "  "))
                        .put(entry(" ", "2025-01-02T00:00:00Z", "no id")),
                ),
        )!!
        // Of four entries, "blank" (whitespace text) and " " (blank id) are dropped; the rest are
        // sorted by createdAt, and "late" shows its cleanText instead of its rawText.
        assertEquals(listOf("early" to "first", "late" to "clean"), note.entries.map { it.id to it.text })
        // The unknown source "dictation" falls back to TEXT.
        assertEquals(MobileNoteEntrySource.TEXT, note.entries[0].source)
        assertEquals(2, note.entryCount)
        // A blank title becomes "Note", and an unknown summaryStatus becomes PENDING.
        assertEquals("Note", note.title)
        assertEquals(MobileNoteSummaryStatus.PENDING, note.summaryStatus)
        // A blank note id makes the whole note unparseable.
        assertNull(BackendClient().parseNote(JSONObject().put("id", " ").put("title", "x")))
    }

    @Test
    fun onlyTheTwoNoteShortcutsAreLaunchActions() {
        assertEquals(AppLaunchAction.NEW_TEXT_NOTE, ShortcutLaunchPolicy.fromAction(SolvoZoActions.NEW_TEXT_NOTE))
        assertEquals(AppLaunchAction.NEW_VOICE_NOTE, ShortcutLaunchPolicy.fromAction(SolvoZoActions.NEW_VOICE_NOTE))
        assertNull(ShortcutLaunchPolicy.fromAction("android.intent.action.MAIN"))
        assertNull(ShortcutLaunchPolicy.fromAction(null))
    }
}
