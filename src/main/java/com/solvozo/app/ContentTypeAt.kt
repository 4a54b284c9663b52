/*
 * Adapts a per-note content-type function into a lookup by list index.
 */
package com.solvozo.app

private class ContentTypeAt(val contentType: (MobileNote) -> Any?, val items: List<MobileNote>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
