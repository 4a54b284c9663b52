package com.solvozo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class LibraryItemContent(private val items: List<Any?>, private val onItemSelected: (MobileHistoryItem) -> Unit) {
    @Composable
    internal operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every entry must be a non-null MobileHistoryItem, or this cast throws.
        val item = items[i] as MobileHistoryItem
        // Rebuilt only when the item or callback changes.
        val onClick = remember(onItemSelected, item) { { onItemSelected(item) } }
        LibraryRow(item, onClick)
    }
}
