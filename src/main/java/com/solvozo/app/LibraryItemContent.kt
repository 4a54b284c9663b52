/*
 * Renders the Library row at index i, with its click bound to that row's item.
 */
package com.solvozo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class LibraryItemContent(private val items: List<MobileHistoryItem>, private val onItemSelected: (MobileHistoryItem) -> Unit) {
    @Composable
    internal operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Keyed on the callback and the item, so the click lambda is rebuilt only when either one
        // changes.
        val onClick = remember(onItemSelected, item) { { onItemSelected(item) } }
        LibraryRow(item, onClick)
    }
}
