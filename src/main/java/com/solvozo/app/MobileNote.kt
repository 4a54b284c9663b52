/*
 * Immutable note that holds a summary with its status and error, a pin flag and its entries. It
 * derives the text of its last entry and a plain-text share form built from the title, a non-blank
 * summary and numbered entries.
 */
package com.solvozo.app

data class MobileNote(
    val id: String,
    val title: String,
    val summary: String,
    val summaryStatus: MobileNoteSummaryStatus,
    val summaryError: String,
    val isPinned: Boolean,
    val lastEntryAtMs: Long,
    val entries: List<MobileNoteEntry>,
    val entryCount: Int,
) {
    /**
     * Uses the last entry in the list, and an empty list yields an empty string.
     */
    val latestEntryText: String
        get() = entries.lastOrNull()?.text.orEmpty()

    val shareText: String
        get() = buildString {
            append(title)
            if (summary.isNotBlank()) {
                append("\n\nSummary\n")
                append(summary)
            }
            if (entries.isNotEmpty()) {
                append("\n\nEntries\n")
                entries.forEachIndexed { index, entry ->
                    append(index + 1)
                    append(". ")
                    append(entry.text)
                    // Adds a blank line only between entries, so the text ends with no trailing
                    // newlines.
                    if (index < entries.lastIndex) append("\n\n")
                }
            }
        }
}
