package com.solvozo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item; the card spans the
 * full row width.
 */
@Composable
internal fun LazyItemScope.NotesScreenSurfaceItem(
    onStartVoice: (MobileNote) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        content = {
            NotesScreenSurfaceContent(
                onStartVoice = onStartVoice
            )
        }
    )
}
