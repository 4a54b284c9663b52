package com.solvozo.app

// Default content type for list items: none
internal object NotesScreenItemsNullType : Function1<Any?, Void?> {
    /**
     * Null for every item, so all items share one content type.
     */
    override operator fun invoke(
        item: Any?
    ): Void? = null
}
