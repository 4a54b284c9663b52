/*
 * Binds one note to selection: invoking it stores the note id in the shared selection state, then
 * calls the load callback with that note.
 */
package com.solvozo.app

import androidx.compose.runtime.MutableState

internal class NotesScreenSelectNoteAction(
    private val note: MobileNote,
    private val onLoadNote: (MobileNote) -> Unit,
    private val selectedNoteIdState: MutableState<String?>
) : Function0<Unit> {
    override operator fun invoke() {
        // Mark the note as selected before loading it
        selectedNoteIdState.value = note.id
        onLoadNote(note)
    }
}
