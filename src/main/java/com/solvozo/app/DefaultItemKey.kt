package com.solvozo.app

// Default per-item value for lazy list items: always null.
class DefaultItemKey : (Any?) -> Any? {
    /**
     * A null key lets Compose key items by position.
     */
    override fun invoke(any: Any?): Any? = null

    /**
     * One shared instance that gives null for every note.
     */
    fun invoke(note: MobileNote): Any? = null
}
