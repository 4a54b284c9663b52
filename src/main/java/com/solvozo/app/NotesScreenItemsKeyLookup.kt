package com.solvozo.app

// Maps a list index to the key of the item at that index
internal class NotesScreenItemsKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<MobileNote>
) : Function1<Int, Any> {
    /**
     * There is no bounds check: an index outside items throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
