package com.solvozo.app

// Maps a list index to the key of the item at that index
internal class NotesScreenItemsKeyLookupB(
    private val key: Function1<Any?, Any>,
    private val items: List<MobileNote>
) : Function1<Int, Any> {
    /**
     * Same as NotesScreenItemsKeyLookup: an index out of range throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
