/*
 * Binds one list entry to its row. The note is read from items at index, and each shared callback
 * is wrapped in a remembered lambda that passes this note in before everything is handed to
 * NoteRow. The remember keys include the note and the callback. A changed note or callback
 * therefore builds a fresh lambda, while unchanged ones keep the same instance across
 * recompositions.
 */
package com.solvozo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Row content for one note in the notes list; each callback is bound to this note.
@Composable
internal fun LazyItemScope.NoteItemContent(row: NoteItemContent) {
    val note = row.items[row.index]
    // The click writes the note id into the shared selectedNoteId state before calling onLoadNote,
    // so the selection is already set when onLoadNote runs.
    val loadNote = remember(row.selectedNoteId, note, row.onLoadNote) {
        {
            row.selectedNoteId.value = note.id
            row.onLoadNote(note)
        }
    }
    val startVoice = remember(row.onStartVoice, note) { { row.onStartVoice(note) } }
    val renameNote = remember(row.onRename, note) { { title: String -> row.onRename(note, title) } }
    val pinNote = remember(row.onSetPinned, note) { { pinned: Boolean -> row.onSetPinned(note, pinned) } }
    val regenerate = remember(row.onRegenerateSummary, note) { { row.onRegenerateSummary(note) } }
    val archiveNote = remember(row.onArchive, note) { { row.onArchive(note) } }
    val exportNote = remember(row.onExport, note) { { onResult: (String) -> Unit -> row.onExport(note, onResult) } }
    NoteRow(
        note = note,
        onClick = loadNote,
        onStartVoice = startVoice,
        onRename = renameNote,
        onSetPinned = pinNote,
        onRegenerateSummary = regenerate,
        onArchive = archiveNote,
        onExport = exportNote,
    )
}

internal class NoteItemContent(
    val items: List<MobileNote>,
    val selectedNoteId: MutableState<String?>,
    val onLoadNote: (MobileNote) -> Unit,
    val onStartVoice: (MobileNote) -> Unit,
    val onRename: (MobileNote, String) -> Unit,
    val onSetPinned: (MobileNote, Boolean) -> Unit,
    val onRegenerateSummary: (MobileNote) -> Unit,
    val onArchive: (MobileNote) -> Unit,
    val onExport: (MobileNote, (String) -> Unit) -> Unit,
    val index: Int,
)
