/*
 * Draws the save button's content: a small padded spinner while saving, then a label that reads
 * "Create note" without a target note and "Add to note" when one is set.
 */
package com.solvozo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveButtonLabel(state: SaveButtonLabel) {
    if (state.isSaving) CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp), strokeWidth = 2.dp)
    Text(if (state.target == null) "Create note" else "Add to note")
}

internal data class SaveButtonLabel(
    val target: MobileNote?,
    val isSaving: Boolean,
)
