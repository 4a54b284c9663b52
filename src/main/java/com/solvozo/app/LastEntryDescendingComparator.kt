/*
 * Orders notes by a wrapped comparator and breaks its ties with the newest last entry first.
 */
package com.solvozo.app

private class LastEntryDescendingComparator(
    private val previous: Comparator<MobileNote>
) : Comparator<MobileNote> {
    override fun compare(first: MobileNote, second: MobileNote): Int {
        val primary = previous.compare(first, second)
        if (primary != 0) return primary
        return compareValues(second.lastEntryAtMs, first.lastEntryAtMs)
    }
}
