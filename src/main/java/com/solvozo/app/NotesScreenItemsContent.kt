/*
 * Renders one row of the notes list by taking the note at the given index and wrapping each row
 * callback in a small object bound to that note. Each wrapper is remembered with its callback and
 * the note as keys. When the row recomposes with the same note and callbacks, it reuses the same
 * instances. A different note or callback builds fresh ones. NoteRow then receives only actions
 * that are already tied to this note.
 */
package com.solvozo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.NotesScreenItemsContent(
    index: Int,
    items: List<MobileNote>,
    selectedNoteIdState: MutableState<String?>,
    onLoadNote: (MobileNote) -> Unit,
    onStartVoice: (MobileNote) -> Unit,
    onRename: (MobileNote, String) -> Unit,
    onSetPinned: (MobileNote, Boolean) -> Unit,
    onRegenerateSummary: (MobileNote) -> Unit,
    onArchive: (MobileNote) -> Unit,
    onExport: (MobileNote, (String) -> Unit) -> Unit
) {
    // The index must lie within items, because List indexing throws for an index outside the list.
    val note = items[index]
    // This wrapper is also keyed on the selection state, because clicking writes the note id into
    // that state.
    val onSelectNoteLambda = remember(selectedNoteIdState, note, onLoadNote) {
        NotesScreenSelectNoteAction(
            note = note,
            onLoadNote = onLoadNote,
            selectedNoteIdState = selectedNoteIdState
        )
    }
    val onVoiceLambda = remember(onStartVoice, note) {
        NotesScreenVoiceAction(
            onStartVoice = onStartVoice,
            note = note
        )
    }
    val onRenameLambda = remember(onRename, note) {
        NotesScreenRenameAction(
            onRename = onRename,
            note = note
        )
    }
    val onPinnedLambda = remember(onSetPinned, note) {
        NotesScreenPinnedAction(
            onSetPinned = onSetPinned,
            note = note
        )
    }
    val onRegenerateLambda = remember(onRegenerateSummary, note) {
        NotesScreenRegenerateAction(
            onRegenerateSummary = onRegenerateSummary,
            note = note
        )
    }
    val onArchiveLambda = remember(onArchive, note) {
        NotesScreenArchiveAction(
            onArchive = onArchive,
            note = note
        )
    }
    val onExportLambda = remember(onExport, note) {
        NotesScreenExportAction(
            onExport = onExport,
            note = note
        )
    }
    // A tap on the row selects the note, and each other action reaches its parent callback with
    // this row's note.
    NoteRow(
        note = note,
        onClick = onSelectNoteLambda,
        onStartVoice = onVoiceLambda,
        onRename = onRenameLambda,
        onSetPinned = onPinnedLambda,
        onRegenerateSummary = onRegenerateLambda,
        onArchive = onArchiveLambda,
        onExport = onExportLambda
    )
}
