package com.solvozo.app

/**
 * One shared instance that gives null for every note.
 */
private data object DefaultItemKey : (MobileNote) -> Any? { override fun invoke(note: MobileNote): Any? = null }
