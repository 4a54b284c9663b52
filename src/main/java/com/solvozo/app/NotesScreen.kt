/*
 * Compose UI for notes that shows either a list of the user's notes or the detail of one note,
 * plus a dialog for typing a new entry. Everything displayed comes from FieldUiState. The screen
 * keeps only UI state of its own (the selected note id, whether the composer is open, and the
 * draft fields), all held in rememberSaveable. Every change to data leaves through callbacks, with
 * the affected MobileNote bound in before it reaches the caller. NotesScreen chooses the view from
 * the selected id, list rows write that id to open a note, and clearing it returns to the list.
 */
package com.solvozo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Picks one of two layouts on each recomposition: the detail view when the saved id matches a note
 * in state.notes, otherwise the list with the composer dialog on top of it when that dialog is
 * open. Each callback is forwarded to the caller with the current note filled in. The caller opens
 * the composer by passing a new positive openComposerRequest.
 */
@Composable
fun NotesScreen(
    state: FieldUiState,
    onRefresh: () -> Unit,
    onSaveTypedNote: (String?, String, String, () -> Unit) -> Unit,
    onLoadNote: (MobileNote) -> Unit,
    onStartVoice: (MobileNote?) -> Unit,
    onRename: (MobileNote, String) -> Unit,
    onSetPinned: (MobileNote, Boolean) -> Unit,
    onRegenerateSummary: (MobileNote) -> Unit,
    onArchive: (MobileNote) -> Unit,
    onExport: (MobileNote, (String) -> Unit) -> Unit,
    openComposerRequest: Int = 0,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues()
) {
    // Saved across configuration changes, but the open note is looked up again in state.notes on
    // every recomposition. If that note leaves the list (archived, or gone after a refresh),
    // selectedNote becomes null and the list comes back without further handling.
    // The holder itself is handed to the list rows, which write the selection into it.
    val selectedNoteIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedNoteId by selectedNoteIdState
    // Draft visibility survives rotation, so an open composer is shown again after the activity is
    // recreated.
    var showTextComposer by rememberSaveable { mutableStateOf(false) }
    val selectedNote = state.notes.firstOrNull { it.id == selectedNoteId }
    // The effect runs when it first enters composition and again whenever openComposerRequest
    // changes, and any positive value opens the composer. For example, going from 0 to 1 opens it,
    // but passing 1 again does nothing, so the caller must change the value for each request. The
    // default of 0 never opens it.
    LaunchedEffect(openComposerRequest) {
        if (openComposerRequest > 0) showTextComposer = true
    }

    // Returning early here keeps the list and the composer out of composition while a note is
    // open. If showTextComposer is still true, the dialog comes back once the detail view closes.
    if (selectedNote != null) {
        // Registered only while a note is open, so the system back gesture closes the detail view
        // instead of leaving the screen.
        BackHandler { selectedNoteId = null }
        // onArchive clears the selection before handing the note to the caller, so the list comes
        // back at once instead of waiting for the note to drop out of state.notes.
        NoteDetail(
            note = selectedNote,
            isSaving = state.noteSaving,
            onBack = { selectedNoteId = null },
            onStartVoice = { onStartVoice(selectedNote) },
            onRename = { title -> onRename(selectedNote, title) },
            onSetPinned = { pinned -> onSetPinned(selectedNote, pinned) },
            onRegenerateSummary = { onRegenerateSummary(selectedNote) },
            onArchive = {
                selectedNoteId = null
                onArchive(selectedNote)
            },
            onExport = { onResult -> onExport(selectedNote, onResult) },
            modifier = modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(horizontal = 16.dp, vertical = 12.dp)
        )
        // The list, section labels and composer below are never built while the detail view is
        // shown.
        return
    }

    // Only pinned notes are offered as targets for a typed entry. The dialog closes from onSave
    // only when the caller invokes the completion lambda it is given, so it stays open with the
    // draft intact until the caller reports completion. Cancel and outside dismissal close it
    // directly.
    if (showTextComposer) {
        TextNoteComposer(
            notes = state.notes.filter { it.isPinned },
            isSaving = state.typedNoteSaving,
            errorMessage = state.message,
            onDismiss = { showTextComposer = false },
            onSave = { id, title, text ->
                onSaveTypedNote(id, title, text) { showTextComposer = false }
            }
        )
    }

    // Unpinned notes are sorted newest activity first by lastEntryAtMs. For example, notes whose
    // last entries were at 500 and 900 ms are shown as 900 and then 500.
    val unpinnedNotes = state.notes.filter { !it.isPinned }
        .sortedByDescending { it.lastEntryAtMs }
    // Local records are listed separately from server notes and also counted in the header.
    val pendingLocalNotes = pendingLocalQuickNotes(state.recentRecords)

    // Everything scrolls in a single lazy list: header, intro, pinned section, local section, the
    // main section and an optional error banner, in that order.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(contentPadding)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            NotesHeader(
                onRefresh = onRefresh,
                state = state,
                pendingLocalNotes = pendingLocalNotes
            )
        }
        item { NotesIntro(onTypeNote = { showTextComposer = true }) }

        // Pinned notes keep the order of state.notes, unlike the unpinned list, which is sorted.
        val pinnedNotes = state.notes.filter { it.isPinned }
        if (pinnedNotes.isNotEmpty()) {
            item { SectionLabel("PINNED") }
            // LazyColumn keys must be unique across every item. The key lambda prefixes ids with
            // "pinned-" here, while the unpinned section uses "recent-". Rows receive the shared
            // selection holder, so tapping one can write the selected id.
            items(
                count = pinnedNotes.size,
                key = NotesScreenItemsKeyLookup({ note -> "pinned-${(note as MobileNote).id}" }, pinnedNotes),
                contentType = NotesScreenItemsTypeLookup(NotesScreenItemsNullType, pinnedNotes)
            ) { index ->
                NotesScreenItemsContent(
                    index = index,
                    items = pinnedNotes,
                    selectedNoteIdState = selectedNoteIdState,
                    onLoadNote = onLoadNote,
                    onStartVoice = onStartVoice,
                    onRename = onRename,
                    onSetPinned = onSetPinned,
                    onRegenerateSummary = onRegenerateSummary,
                    onArchive = onArchive,
                    onExport = onExport
                )
            }
        }

        // The section is omitted entirely when no local records are pending, and its label goes
        // with it.
        if (pendingLocalNotes.isNotEmpty()) {
            item { SectionLabel("ON THIS PHONE") }
            // Keyed by the raw record id. pendingLocalQuickNotes only keeps ids that start with
            // "local:".
            items(pendingLocalNotes.size, key = { index -> pendingLocalNotes[index].id }) { index ->
                PendingItemContent(PendingItemContent(pendingLocalNotes, index))
            }
        }

        item { SectionLabel("NOTES") }
        // Placeholders appear only while loading with nothing to show yet. A refresh over an
        // existing list keeps the real rows visible, and four placeholder rows stand in for a
        // first load.
        if (state.notesLoading && state.notes.isEmpty()) {
            items(4) { LoadingNoteRow() }
        } else if (unpinnedNotes.isEmpty() && pendingLocalNotes.isEmpty()) {
            // The empty state only considers unpinned and local items, so a user with, say, two
            // pinned notes and nothing else sees the pinned section followed by this placeholder
            // under NOTES.
            item { NotesScreenSurfaceItem(onStartVoice = onStartVoice) }
        } else {
            // Same layout as the pinned section, with "recent-" keys and the sorted unpinned list.
            items(
                count = unpinnedNotes.size,
                key = NotesScreenItemsKeyLookup({ note -> "recent-${(note as MobileNote).id}" }, unpinnedNotes),
                contentType = NotesScreenItemsTypeLookup(NotesScreenItemsNullType, unpinnedNotes)
            ) { index ->
                NoteItemContent(
                    NoteItemContent(
                        items = unpinnedNotes,
                        selectedNoteId = selectedNoteIdState,
                        onLoadNote = onLoadNote,
                        onStartVoice = onStartVoice,
                        onRename = onRename,
                        onSetPinned = onSetPinned,
                        onRegenerateSummary = onRegenerateSummary,
                        onArchive = onArchive,
                        onExport = onExport,
                        index = index
                    )
                )
            }
        }

        // The error is added after whatever content is shown, so it can appear below a populated
        // list. Retry is the same onRefresh as the header button.
        state.notesError?.let { error ->
            item { NotesErrorBanner(error, onRetry = onRefresh) }
        }
    }
}

// Local-only records that are not meetings, newest first.
fun pendingLocalQuickNotes(records: List<MobileHistoryItem>): List<MobileHistoryItem> =
    records.filter { it.id.startsWith("local:") && it.kind != MobileRecordKind.MEETING }
        .sortedByDescending { it.createdAtMs }

/**
 * Displays one record that exists only on the device. The row has no click action, and its only
 * action shares record.exportContent directly, with no callback to the caller.
 */
@Composable
internal fun PendingLocalNoteRow(record: MobileHistoryItem) {
    // Read during composition because shareText is called later from a click handler, where
    // composition locals are not available.
    val context = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A single line with an ellipsis, so long titles cannot push the export button out
                // of the row.
                Text(record.title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "Saved on this phone · ${formatRecordDate(record.createdAtMs)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(record.preview, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            // Unlike NoteRow, which asks the caller for export text through onExport, this row
            // already holds the content and shares it straight away.
            IconButton(onClick = { shareText(context, record.exportContent) }) {
                Icon(Icons.Outlined.Download, contentDescription = "Export recent note")
            }
        }
    }
}

/**
 * Dialog for writing a text entry, either as a new note or appended to one of the given notes.
 * Title, text and target are saved across configuration changes. Their state holders, not just
 * their values, are passed to TextNoteSaveButton along with isSaving and onSave.
 */
@Composable
private fun TextNoteComposer(
    notes: List<MobileNote>,
    isSaving: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSave: (String?, String, String) -> Unit
) {
    // A null id means "create a new note"; any other value is the id of the note to append to.
    val selectedNoteIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedNoteId by selectedNoteIdState
    // New drafts start with the default quick-note title from FieldDefaults, so a user can save
    // without typing one.
    val titleState = rememberSaveable { mutableStateOf(FieldDefaults.defaultTitle(RecordingMode.QUICK_NOTE)) }
    var title by titleState
    val textState = rememberSaveable { mutableStateOf("") }
    var text by textState
    // Resolved from the current list on each recomposition, so the "Adding to" label shows the
    // note's current title.
    val selectedNote = notes.firstOrNull { it.id == selectedNoteId }
    // Tapping outside or pressing back is ignored while a save is running, and Cancel is disabled
    // for the same period, so the dialog cannot close halfway through a save.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        confirmButton = {
            TextNoteSaveButton(TextNoteSaveButton(selectedNote, selectedNoteIdState, titleState, textState, isSaving, onSave))
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSaving) { Text("Cancel") } },
        title = { Text("Text note") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Save to", fontWeight = FontWeight.SemiBold)
                // Scrolls sideways so that any number of pinned notes fits on one row after the
                // fixed "+ New note" choice.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Selected exactly when no target id is set, which is also the initial state.
                    NoteTargetChoice(
                        label = "+ New note",
                        selected = selectedNoteId == null,
                        onClick = { selectedNoteId = null }
                    )
                    // Each pinned note becomes a choice. Selecting one replaces the previous
                    // choice, since only one id is stored.
                    notes.forEach { note ->
                        NoteTargetChoice(
                            label = note.title,
                            selected = selectedNoteId == note.id,
                            onClick = { selectedNoteId = note.id }
                        )
                    }
                }
                // The title field is shown only for a new note. When appending, the existing
                // note's title is shown instead, and the typed title stays in state in case the
                // user switches back.
                if (selectedNote == null) {
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Title") }
                    )
                } else {
                    Text(
                        "Adding to ${selectedNote.title}",
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // At least six lines tall, so longer entries are visible without scrolling inside
                // the field.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 6,
                    label = { Text("Note content") }
                )
                // state.message is shared with other parts of the app, so only messages starting
                // with "Typed note failed" are shown here. Unrelated messages never appear inside
                // the dialog.
                errorMessage?.takeIf { it.startsWith("Typed note failed") }?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}

/**
 * A chip that behaves like one option in a radio group. Role.RadioButton lets accessibility
 * services announce it that way, and the minimum height of 48 dp keeps the touch target usable.
 */
@Composable
private fun NoteTargetChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surface
        },
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * One note card in the list. Tapping the card calls onClick, and its icon buttons and menu send
 * the other actions. Export goes through onExport: the caller receives a callback, produces the
 * text and invokes the callback, and the row then shares that text.
 */
@Composable
internal fun NoteRow(
    note: MobileNote,
    onClick: () -> Unit,
    onStartVoice: () -> Unit,
    onRename: (String) -> Unit,
    onSetPinned: (Boolean) -> Unit,
    onRegenerateSummary: () -> Unit,
    onArchive: () -> Unit,
    onExport: ((String) -> Unit) -> Unit
) {
    // Menu and dialog state are keyed on note.id, so they reset when the row is shown for a
    // different note instead of carrying over from the previous one.
    var moreExpanded by rememberSaveable(note.id) { mutableStateOf(false) }
    var showRename by rememberSaveable(note.id) { mutableStateOf(false) }
    // Seeded from the title once per note id. A later title change for the same note does not
    // update this field.
    var renamedTitle by rememberSaveable(note.id) { mutableStateOf(note.title) }
    val context = LocalContext.current
    // Save is disabled only for blank input, and the title is passed to onRename exactly as typed.
    // For example, "  Trip  " is sent with its spaces.
    if (showRename) {
        AlertDialog(
            onDismissRequest = { showRename = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onRename(renamedTitle)
                        showRename = false
                    },
                    enabled = renamedTitle.isNotBlank()
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showRename = false }) { Text("Cancel") } },
            title = { Text("Rename note") },
            text = {
                OutlinedTextField(
                    value = renamedTitle,
                    onValueChange = { renamedTitle = it },
                    singleLine = true,
                    label = { Text("Title") }
                )
            }
        )
    }
    // The whole card opens the note. The icon buttons inside it handle their own clicks, so
    // pressing one does not also open the note.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(note.title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Singular only when the count is exactly 1. For example, 1 gives "1 entry"
                    // and 0 gives "0 entries".
                    Text(
                        "${note.entryCount} ${if (note.entryCount == 1) "entry" else "entries"} · ${formatRecordDate(note.lastEntryAtMs)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The shared text arrives later through the callback, so sharing happens whenever
                // the caller supplies it.
                IconButton(onClick = { onExport { shareText(context, it) } }) {
                    Icon(Icons.Outlined.Download, contentDescription = "Export note")
                }
                IconButton(onClick = onStartVoice) {
                    Icon(Icons.Outlined.Mic, contentDescription = "Append voice")
                }
                // The menu sits in the same Column as its button so that it opens anchored to that
                // button.
                Column {
                    IconButton(onClick = { moreExpanded = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "Note actions")
                    }
                    // Every menu item collapses the menu before acting, so it never stays open
                    // behind a dialog or after an archive.
                    DropdownMenu(expanded = moreExpanded, onDismissRequest = { moreExpanded = false }) {
                        DropdownMenuItem(
                            text = { Text("Rename") },
                            leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
                            onClick = {
                                moreExpanded = false
                                showRename = true
                            }
                        )
                        // The label and the value sent both come from the current pin state. A
                        // pinned note shows "Unpin" and sends false.
                        DropdownMenuItem(
                            text = { Text(if (note.isPinned) "Unpin" else "Pin") },
                            leadingIcon = { Icon(Icons.Filled.PushPin, contentDescription = null) },
                            onClick = {
                                moreExpanded = false
                                onSetPinned(!note.isPinned)
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Update summary") },
                            leadingIcon = { Icon(Icons.Outlined.AutoAwesome, contentDescription = null) },
                            onClick = {
                                moreExpanded = false
                                onRegenerateSummary()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Archive") },
                            leadingIcon = { Icon(Icons.Outlined.Archive, contentDescription = null) },
                            onClick = {
                                moreExpanded = false
                                onArchive()
                            }
                        )
                    }
                }
            }
            // The summary is preferred and the latest entry text is the fallback. If both are
            // blank, the preview line is left out.
            val preview = note.summary.ifBlank { note.latestEntryText }
            if (preview.isNotBlank()) {
                Text(preview, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            // Tells the user the entry itself was kept even though summarising failed. Retrying
            // happens from the menu or the detail view.
            if (note.summaryStatus == MobileNoteSummaryStatus.FAILED) {
                Text(
                    "Entry saved · summary needs retry",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Full view of one note with a fixed header, a scrolling summary and entry list, and action
 * buttons pinned at the bottom. Unlike NoteRow, the rename Save button is also disabled while
 * isSaving is true.
 */
@Composable
private fun NoteDetail(
    note: MobileNote,
    isSaving: Boolean,
    onBack: () -> Unit,
    onStartVoice: () -> Unit,
    onRename: (String) -> Unit,
    onSetPinned: (Boolean) -> Unit,
    onRegenerateSummary: () -> Unit,
    onArchive: () -> Unit,
    onExport: ((String) -> Unit) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on note.id so that the dialog state and draft title reset if a different note is
    // shown.
    var showRename by rememberSaveable(note.id) { mutableStateOf(false) }
    var renamedTitle by rememberSaveable(note.id) { mutableStateOf(note.title) }
    val context = LocalContext.current
    if (showRename) {
        AlertDialog(
            onDismissRequest = { showRename = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onRename(renamedTitle)
                        showRename = false
                    },
                    enabled = renamedTitle.isNotBlank() && !isSaving
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showRename = false }) { Text("Cancel") } },
            title = { Text("Rename note") },
            text = {
                OutlinedTextField(
                    value = renamedTitle,
                    onValueChange = { renamedTitle = it },
                    singleLine = true,
                    label = { Text("Title") }
                )
            }
        )
    }
    // The weighted LazyColumn takes whatever height the header and buttons leave, which keeps
    // Append, Export and Archive visible however many entries there are.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, contentDescription = "Back") }
            Column(modifier = Modifier.weight(1f)) {
                // No line limit here, unlike the list row, so long titles wrap.
                Text(note.title, style = MaterialTheme.typography.headlineMedium)
                Text(
                    "${note.entryCount} ${if (note.entryCount == 1) "entry" else "entries"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = { showRename = true }) {
                Icon(Icons.Outlined.Edit, contentDescription = "Rename note")
            }
            // Same toggle as the list menu: sends the opposite of the current pin state.
            IconButton(onClick = { onSetPinned(!note.isPinned) }) {
                Icon(
                    Icons.Filled.PushPin,
                    contentDescription = if (note.isPinned) "Unpin note" else "Pin note"
                )
            }
        }
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { SectionLabel("SUMMARY") }
            item { NoteDetailSummary(note) }
            // The retry banner is shown only for a failed summary. A pending summary is explained
            // inside NoteDetailSummary instead.
            if (note.summaryStatus == MobileNoteSummaryStatus.FAILED) {
                item { SummaryRetryBanner(isSaving, onRegenerateSummary) }
            }
            item { SectionLabel("ENTRIES") }
            // Entries appear in the order of note.entries and are keyed by entry id.
            items(note.entries, key = { it.id }) { entry ->
                NoteEntryItem(entry)
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onStartVoice, modifier = Modifier.weight(1f)) {
                Icon(Icons.Outlined.Mic, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Append")
            }
            // Same export flow as NoteRow: the caller provides the text through the callback, and
            // it is shared from here.
            OutlinedButton(onClick = { onExport { shareText(context, it) } }, modifier = Modifier.weight(1f)) {
                Icon(Icons.Outlined.Download, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Export")
            }
        }
        // No confirmation step. NotesScreen clears the selection and then forwards the archive.
        TextButton(onClick = onArchive, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Outlined.Archive, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Archive note")
        }
    }
}

/**
 * Small muted heading used between the sections of both the list and the detail view.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * The title row of the list. Its count covers all notes in state.notes, pinned ones included, and
 * the local count is appended only when there is one. For example, 3 notes and 2 local records
 * give "3 notes · 2 on this phone", while 1 note and none give "1 note".
 */
@Composable
private fun NotesHeader(
    onRefresh: () -> Unit,
    state: FieldUiState,
    pendingLocalNotes: List<MobileHistoryItem>
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Notes", style = MaterialTheme.typography.headlineMedium)
            Text(
                buildString {
                    append("${state.notes.size} ${if (state.notes.size == 1) "note" else "notes"}")
                    if (pendingLocalNotes.isNotEmpty()) append(" · ${pendingLocalNotes.size} on this phone")
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Refresh is only forwarded. Loading and error display come back through state.
        IconButton(onClick = onRefresh) {
            Icon(Icons.Filled.Refresh, contentDescription = "Refresh notes")
        }
    }
}

/**
 * Intro text and the button that opens the typed-note composer. The button shares NotesScreen's
 * composer flag with openComposerRequest.
 */
@Composable
private fun NotesIntro(onTypeNote: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Speak or type a thought. Each note keeps its entries together with a summary.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        OutlinedButton(
            onClick = onTypeNote,
            modifier = Modifier.fillMaxWidth(),
            content = OutlinedButtonLabel("Type a note")
        )
    }
}

/**
 * Shows the given error text with a Retry button that calls onRetry.
 */
@Composable
private fun NotesErrorBanner(error: String, onRetry: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(error, modifier = Modifier.weight(1f))
            TextButton(onClick = onRetry) { Text("Retry") }
        }
    }
}

// A blank placeholder the size of a note row, shown while the first load runs.
@Composable
private fun LoadingNoteRow() {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.dp),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {}
}

/**
 * A summary with text wins regardless of status. The status is only consulted when the summary is
 * blank: PENDING gives the "being prepared" message and anything else gives "No summary yet."
 */
@Composable
private fun NoteDetailSummary(note: MobileNote) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Text(
            when {
                note.summary.isNotBlank() -> note.summary
                note.summaryStatus == MobileNoteSummaryStatus.PENDING -> "The summary is being prepared."
                else -> "No summary yet."
            },
            modifier = Modifier.padding(14.dp)
        )
    }
}

/**
 * isSaving is the shared noteSaving flag, so Retry is disabled and relabelled "Retrying…" while
 * any note save is in progress, not only a summary retry.
 */
@Composable
private fun SummaryRetryBanner(isSaving: Boolean, onRegenerateSummary: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("The summary could not be updated. Your entries are saved.")
            TextButton(onClick = onRegenerateSummary, enabled = !isSaving) {
                Text(if (isSaving) "Retrying…" else "Retry summary")
            }
        }
    }
}

/**
 * One entry card: a muted meta line followed by the full entry text, with no line limit.
 */
@Composable
private fun NoteEntryItem(entry: MobileNoteEntry) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                buildString {
                    // The when is used as a value, so it must cover every MobileNoteEntrySource.
                    // Adding a source means adding a label here before the code compiles.
                    append(
                        when (entry.source) {
                            MobileNoteEntrySource.VOICE -> "Voice"
                            MobileNoteEntrySource.TEXT -> "Text"
                            MobileNoteEntrySource.IMPORT -> "Imported"
                        }
                    )
                    append(" · ${formatRecordDate(entry.createdAtMs)}")
                    // Duration is appended only for entries that have one. For example, a voice
                    // entry shows "Voice · date · duration", while a typed one shows "Text ·
                    // date".
                    entry.audioDuration?.let { append(" · ${formatRecordingDuration(it)}") }
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(entry.text)
        }
    }
}
