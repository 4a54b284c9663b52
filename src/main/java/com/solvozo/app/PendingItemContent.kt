package com.solvozo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders the pending item at index. An index outside items throws.
 */
@Composable
private fun LazyItemScope.PendingItemContent(list: PendingItemContent) = PendingLocalNoteRow(list.items[list.index])

private class PendingItemContent(
    val items: List<MobileHistoryItem>,
    val index: Int,
)
