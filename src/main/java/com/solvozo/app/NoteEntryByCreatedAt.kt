package com.solvozo.app

/**
 * Orders note entries by `createdAtMs`, as the `sortedBy` in `parseNote` does.
 */
internal class NoteEntryByCreatedAt : Comparator<MobileNoteEntry> {
    /**
     * Ascending by createdAtMs. Equal timestamps compare as 0, so the sort decides their order.
     */
    override fun compare(a: MobileNoteEntry, b: MobileNoteEntry): Int =
        compareValues(a.createdAtMs, b.createdAtMs)
}
