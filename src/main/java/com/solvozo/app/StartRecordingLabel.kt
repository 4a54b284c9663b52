/*
 * Shows the start button's label inside the caller's Row, naming a meeting when meetingsOnly is
 * true.
 */
package com.solvozo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class StartRecordingLabel(private val meetingsOnly: Boolean) {
    @Composable
    internal operator fun RowScope.invoke() {
        Text(
            if (meetingsOnly) {
                "Start meeting"
            } else {
                "Start a recording"
            }
        )
    }
}
