package com.solvozo.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object FieldDefaults {
    private val titleFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    /**
     * Anchored at both ends, so it matches only the full meeting title built by defaultTitle, and
     * any added text makes the title count as user-chosen.
     */
    private val generatedMeetingTitlePattern =
        Regex("""^Meeting \d{4}-\d{2}-\d{2} \d{2}:\d{2}$""")

    fun defaultTitle(
        mode: RecordingMode,
        instant: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): String = when (mode) {
        RecordingMode.MEETING -> "Meeting ${titleFormatter.format(instant.atZone(zoneId))}"
        RecordingMode.QUICK_NOTE -> "Note ${titleFormatter.format(instant.atZone(zoneId))}"
        RecordingMode.DICTATION -> "Voice typing"
    }

    fun isGeneratedTitle(
        mode: RecordingMode,
        title: String,
    ): Boolean = when (mode) {
        RecordingMode.MEETING -> title.isBlank()
            || title == "Field meeting"
            || generatedMeetingTitlePattern.matches(title)
        // Prefix check only, so any title beginning "Note " counts as generated, unlike the exact
        // meeting match.
        RecordingMode.QUICK_NOTE -> title.isBlank() || title.startsWith("Note ")
        RecordingMode.DICTATION -> title.isBlank() || title == "Voice typing"
    }
}
