package com.solvozo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Row content for one note in the notes list; each callback is bound to this note.
@Composable
internal fun LazyItemScope.NoteItemContent(list: NoteItemContent) {
    val note = list.items[list.index]
    // Keyed on the note as well as the index's callbacks, so a different note landing at this
    // index gets a new lambda. Selection is set before onLoadNote runs.
    val loadNote = remember(list.selectedNoteId, note, list.onLoadNote) {
        {
            list.selectedNoteId.value = note.id
            list.onLoadNote(note)
        }
    }
    // Each callback is cached per note and handler, so NoteRow gets the same instances across
    // recompositions until either changes.
    val startVoice = remember(list.onStartVoice, note) { { list.onStartVoice(note) } }
    val renameNote = remember(list.onRename, note) { { title: String -> list.onRename(note, title) } }
    val pinNote = remember(list.onSetPinned, note) { { pinned: Boolean -> list.onSetPinned(note, pinned) } }
    val regenerate = remember(list.onRegenerateSummary, note) { { list.onRegenerateSummary(note) } }
    val archiveNote = remember(list.onArchive, note) { { list.onArchive(note) } }
    val exportNote = remember(list.onExport, note) { { onResult: (String) -> Unit -> list.onExport(note, onResult) } }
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

/**
 * index must be within items, or the lookup throws.
 */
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
