/*
 * Content-type function that returns null for every note, giving all rows one type.
 */
package com.solvozo.app

private data object DefaultContentType : (MobileNote) -> Any? { override fun invoke(note: MobileNote): Any? = null }
