/*
 * Draws the notes list's empty-state card: a full-width rounded surface in the theme's
 * surface-variant colour that holds a title, a hint and one button. The button calls onStartVoice
 * with null instead of a note. For that reason this callback accepts a nullable note, while the
 * per-row voice action always passes a non-null one.
 */
package com.solvozo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.NotesScreenSurfaceItem(
    onStartVoice: (MobileNote?) -> Unit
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

/**
 * The empty notes list: a prompt to record a first voice note, which belongs to no note yet.
 */
@Composable
private fun NotesScreenSurfaceContent(onStartVoice: (MobileNote?) -> Unit) {
    // The 20 dp padding and 12 dp spacing keep the title, hint and button apart inside the card.
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("No notes yet", style = MaterialTheme.typography.titleLarge)
        Text("Record a voice note or type one, and it appears here.")
        Button(onClick = { onStartVoice(null) }) { Text("Record a voice note") }
    }
}
