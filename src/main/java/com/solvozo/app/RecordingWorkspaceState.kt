/*
 * Holds the live state of a recording screen: confirmed transcript segments, pending interim text,
 * audio level, insights and save details. The display text is derived on each read by joining the
 * confirmed segments and then folding in the interim text.
 */
package com.solvozo.app

data class RecordingWorkspaceState(
    val title: String = "",
    val language: String = "en",
    val noteTargetId: String? = null,
    val transcriptSegments: List<TranscriptSegment> = emptyList(),
    val interimTranscript: String = "",
    val audioLevel: AudioLevel = AudioLevel(),
    val assistantInsights: List<AssistantInsight> = emptyList(),
    val summary: String? = null,
    val savedTranscriptionId: String? = null,
    val startedAtMs: Long? = null
) {
    val fullTranscript: String
        get() = transcriptSegments.joinToString(" ") { it.text }.trim()

    val displayTranscript: String
        get() {
            val confirmed = fullTranscript
            val interim = interimTranscript.trim()
            // If either part is blank the other is returned alone, so an empty state yields an
            // empty string; only when both have text does mergeTranscriptOverlap combine them.
            return when {
                interim.isBlank() -> confirmed
                confirmed.isBlank() -> interim
                else -> mergeTranscriptOverlap(confirmed, interim)
            }
        }
}
