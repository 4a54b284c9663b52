/*
 * Draws the load-more button at the end of the Library list. LoadMoreItem builds a LoadMoreButton
 * and runs its LazyItemScope invoke. While state.historyLoadingMore is true, the button is
 * disabled and shows a spinner with "Loading…"; otherwise a tap calls onLoadMore.
 */
package com.solvozo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class LoadMoreButton(
    private val state: FieldUiState,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    internal operator fun LazyItemScope.invoke() {
        // Disabling the button during a load stops further taps from calling onLoadMore again
        // until historyLoadingMore turns false.
        OutlinedButton(
            onClick = onLoadMore,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.historyLoadingMore,
        ) {
            if (state.historyLoadingMore) {
                CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp), strokeWidth = 2.dp)
            }
            Text(
                if (state.historyLoadingMore) {
                    "Loading…"
                } else {
                    "Load more"
                }
            )
        }
    }
}

/**
 * The load-more row at the end of the Library list.
 */
@Composable
internal fun LazyItemScope.LoadMoreItem(state: FieldUiState, onLoadMore: () -> Unit) {
    // with() supplies the LazyItemScope receiver that the extension invoke needs.
    with(LoadMoreButton(state, onLoadMore)) { invoke() }
}
