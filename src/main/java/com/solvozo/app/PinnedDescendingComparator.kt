/*
 * Orders notes so pinned ones come before unpinned ones, since false sorts before true.
 */
package com.solvozo.app

private class PinnedDescendingComparator : Comparator<MobileNote> {
    override fun compare(first: MobileNote, second: MobileNote): Int {
        return compareValues(second.isPinned, first.isPinned)
    }
}
