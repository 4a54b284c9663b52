/*
 * Saves a typed note's title and body through onSaveTypedNote. Its completion callback clears both
 * fields and closes the typed-note editor.
 */
package com.solvozo.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SaveTypedNoteButton(
    private val onSaveTypedNote: (String, String, () -> Unit) -> Unit,
    private val noteTitle: MutableState<String>,
    private val noteBody: MutableState<String>,
    private val showTypedNote: MutableState<Boolean>,
    private val state: FieldUiState,
) {
    @Composable
    internal operator fun invoke() {
        // state is not a key because the lambda never reads it; title and body values are read at
        // click time.
        val onClick = remember(onSaveTypedNote, noteTitle, noteBody, showTypedNote) {
            {
                onSaveTypedNote(
                    noteTitle.value,
                    noteBody.value
                ) {
                    noteTitle.value = ""
                    noteBody.value = ""
                    showTypedNote.value = false
                }
            }
        }
        // Needs a non-blank body and no save in progress; the title may be empty.
        TextButton(
            onClick = onClick,
            enabled = noteBody.value.isNotBlank() && !state.typedNoteSaving,
        ) {
            Text(
                if (state.typedNoteSaving) {
                    "Saving…"
                } else {
                    "Save note"
                }
            )
        }
    }
}
