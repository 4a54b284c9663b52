/*
 * Draws a single-select row of equal-width boxes and reports taps to the caller, keeping no
 * selection of its own. DetailTabSelector feeds it every DetailTab with tab semantics. The privacy
 * panel and the record screen reuse ChoiceRow with their own option lists and the default
 * radio-button role.
 */
package com.solvozo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * One choice per DetailTab, in declaration order, sharing the row's width.
 */
@Composable
fun DetailTabSelector(
    selectedTab: DetailTab,
    onTabSelected: (DetailTab) -> Unit,
) {
    // The caller holds the selection. A tap only calls onTabSelected, so the highlight moves only
    // when selectedTab changes.
    ChoiceRow(DetailTab.entries, selectedTab, { it.label }, onTabSelected, role = Role.Tab)
}

/**
 * A row of equal-width choices, the selected one filled; used for tabs, routes and recording modes.
 */
@Composable
internal fun <T> ChoiceRow(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelected: (T) -> Unit,
    enabled: Boolean = true,
    role: Role = Role.RadioButton,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Selection is decided by equality. A selected value that is not among the options leaves
        // every box unfilled, and equal options would all be filled.
        options.forEach { option ->
            val isSelected = option == selected
            // weight(1f) splits the width evenly whatever the label length. For example, three
            // options each get a third of the width minus the two 8 dp gaps. With enabled false,
            // selectable ignores taps, but the colours stay the same.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .selectable(selected = isSelected, enabled = enabled, role = role, onClick = { onSelected(option) }),
                shape = RoundedCornerShape(10.dp),
                color = if (isSelected) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surface
                },
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                Text(
                    label(option),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
