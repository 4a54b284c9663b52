package com.solvozo.app

// Maps a list index to the content type of the item at that index
internal class NotesScreenItemsTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<MobileNote>
) : Function1<Int, Any?> {
    /**
     * A null result is valid; an index out of range throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
