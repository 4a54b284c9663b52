/*
 * Adapts a per-note key function into a lookup by list index.
 */
package com.solvozo.app

private class ItemKeyAt(val key: (MobileNote) -> String, val items: List<MobileNote>) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
