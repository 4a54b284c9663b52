package com.solvozo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of an outlined button that shows the given label as text.
internal fun OutlinedButtonLabel(label: String): @Composable RowScope.() -> Unit = {
    Text(label)
}
