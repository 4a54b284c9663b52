/*
 * Renders the pending history entry at index by passing items[index] to PendingLocalNoteRow.
 */
package com.solvozo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PendingItemContent(row: PendingItemContent) = PendingLocalNoteRow(row.items[row.index])

internal class PendingItemContent(
    val items: List<MobileHistoryItem>,
    val index: Int,
)
