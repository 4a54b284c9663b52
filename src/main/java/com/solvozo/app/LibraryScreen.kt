/*
 * Shows the user's synced records as a searchable, filterable list and shows one selected record
 * in a detail view, with the layout depending on window width. In compact mode either the list or
 * the detail fills the screen; wider windows show both side by side. LibraryScreen owns only the
 * selected record id and looks it up in state.recentRecords on every recomposition.
 * LibraryListPane holds the search text, the kind filter and the typed-note dialog, and waits for
 * a pause in typing before calling onSearch. RecordDetailScreen keeps edit state per record id and
 * sends every data change out through the caller's callbacks.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Record browser and detail viewer.
 */
@Composable
internal fun LibraryScreen(
    state: FieldUiState,
    windowMode: AppWindowMode,
    onRefresh: () -> Unit,
    onSearch: (String) -> Unit,
    onLoadMore: () -> Unit,
    onStartRecording: () -> Unit,
    onSaveTypedNote: (String, String, () -> Unit) -> Unit,
    onUpdateRecord: (MobileHistoryItem, String, String, (MobileHistoryItem) -> Unit) -> Unit,
    onRegenerateSummary: (MobileHistoryItem, String, (MobileHistoryItem) -> Unit) -> Unit,
    onUpdateSettings: (MobileSettings) -> Unit,
    meetingsOnly: Boolean = false,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues()
) {
    // Only the id is kept, not the item, so the selection survives configuration changes through
    // rememberSaveable and always shows the latest copy of the record from state.
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    // If the saved id is not in recentRecords, for example after a new search, selected is null
    // and the list shows. The id itself is not cleared, so the detail reopens if that record comes
    // back into the list.
    val selected = state.recentRecords.firstOrNull { it.id == selectedId.value }
    val horizontalPadding = if (windowMode == AppWindowMode.COMPACT) 16.dp else 24.dp
    // Compact width with a selection: the detail view replaces the list instead of sitting beside
    // it.
    if (windowMode == AppWindowMode.COMPACT && selected != null) {
        // System back clears the selection and returns to the list. The handler is registered only
        // while this branch is composed, so back from the plain list is left to outer handlers.
        BackHandler { selectedId.value = null }
        RecordDetailScreen(
            item = selected,
            settings = state.settings,
            onBack = { selectedId.value = null },
            onUpdateRecord = onUpdateRecord,
            isRegenerating = state.regeneratingSummaryRecordId == selected.id,
            onRegenerateSummary = onRegenerateSummary,
            onUpdateSettings = onUpdateSettings,
            modifier = modifier
                .padding(contentPadding)
                .padding(horizontal = horizontalPadding, vertical = 12.dp)
        )
        // The early return keeps the list from also being composed under the full-screen detail.
        return
    }
    // Compact width with no selection: the list fills the screen, and choosing a row stores its
    // id, which sends the next recomposition into the branch above.
    if (windowMode == AppWindowMode.COMPACT) {
        LibraryListPane(
            state = state,
            onRefresh = onRefresh,
            onSearch = onSearch,
            onLoadMore = onLoadMore,
            onStartRecording = onStartRecording,
            onSaveTypedNote = onSaveTypedNote,
            meetingsOnly = meetingsOnly,
            onSelect = { selectedId.value = it.id },
            modifier = modifier
                .padding(contentPadding)
                .padding(horizontal = horizontalPadding, vertical = 12.dp)
        )
        return
    }
    // Wider windows: list and detail share one row. No BackHandler is registered here because
    // nothing needs to be popped.
    Row(
        modifier = modifier
            .fillMaxSize()
            .padding(contentPadding)
            .padding(horizontal = horizontalPadding, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The weights 0.42 and 0.58 split the width left after the 16dp spacing, so the list takes
        // a little less than half.
        LibraryListPane(
            state = state,
            onRefresh = onRefresh,
            onSearch = onSearch,
            onLoadMore = onLoadMore,
            onStartRecording = onStartRecording,
            onSaveTypedNote = onSaveTypedNote,
            meetingsOnly = meetingsOnly,
            onSelect = { selectedId.value = it.id },
            modifier = Modifier.weight(0.42f)
        )
        // With no selection the right pane shows a static placeholder of the same weight, so the
        // list keeps the same width whether or not a record is open.
        if (selected == null) {
            Surface(
                modifier = Modifier
                    .weight(0.58f)
                    .fillMaxHeight(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        "Select a recording",
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Text(
                        "Audio stays on this iPhone unless SaveMemory shares it. Transcript and summary appear here from synced metadata.",
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
        } else {
            // showBack is false because the list is already visible beside the detail, so no back
            // button is drawn in this layout.
            RecordDetailScreen(
                item = selected,
                settings = state.settings,
                onBack = { selectedId.value = null },
                onUpdateRecord = onUpdateRecord,
                isRegenerating = state.regeneratingSummaryRecordId == selected.id,
                onRegenerateSummary = onRegenerateSummary,
                onUpdateSettings = onUpdateSettings,
                modifier = Modifier.weight(0.58f),
                showBack = false
            )
        }
    }
}

/**
 * Renders the header, the typed-note entry, the search field, the filter chips, and the list or
 * its empty and loading states. Filtering by kind happens locally on the loaded records, while
 * search text is sent to the caller.
 */
@Composable
private fun LibraryListPane(
    state: FieldUiState,
    onRefresh: () -> Unit,
    onSearch: (String) -> Unit,
    onLoadMore: () -> Unit,
    onStartRecording: () -> Unit,
    onSaveTypedNote: (String, String, () -> Unit) -> Unit,
    meetingsOnly: Boolean,
    onSelect: (MobileHistoryItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Seeded once from state.historySearchQuery. Later changes to that state value do not
    // overwrite what the user has typed.
    val query = rememberSaveable { mutableStateOf(state.historySearchQuery) }
    // The filter is UI-only. It is never sent to onSearch, so it applies only to the records
    // loaded so far.
    val selectedFilter = rememberSaveable { mutableStateOf(LibraryFilter.ALL) }
    val showTypedNote = rememberSaveable { mutableStateOf(false) }
    val typedNoteTitle = rememberSaveable { mutableStateOf("") }
    val typedNoteBody = rememberSaveable { mutableStateOf("") }
    // In meetingsOnly mode the chips are hidden and the filter value is ignored, so only meetings
    // pass whatever chip was last chosen.
    val visibleRecords = state.recentRecords.filter { item ->
        if (meetingsOnly) {
            item.kind == MobileRecordKind.MEETING
        } else {
            when (selectedFilter.value) {
                LibraryFilter.ALL -> true
                LibraryFilter.MEETINGS -> item.kind == MobileRecordKind.MEETING
                // NOTES is defined as "not a meeting", so it includes both voice notes and text
                // notes.
                LibraryFilter.NOTES -> item.kind != MobileRecordKind.MEETING
            }
        }
    }
    // Each change to the text cancels the running effect and starts a new one, so only the last
    // value that stays unchanged for 350ms is searched. Typing "plan" and then "plans" within that
    // time sends only "plans".
    LaunchedEffect(query.value) {
        // The comparison trims the text but onSearch receives it untrimmed. Adding a trailing
        // space to the current query sends no new search.
        val requested = query.value.trim()
        if (requested != state.historySearchQuery) {
            delay(350)
            onSearch(query.value)
        }
    }
    // The dialog's title and body live in saveable state here, so their text survives recreation
    // while the dialog is open.
    if (showTypedNote.value) {
        // SaveTypedNoteButton builds the confirm action from the shared title, body and visibility
        // state, and its result is invoked at once to emit the button.
        AlertDialog(
            onDismissRequest = {
                if (!state.typedNoteSaving) {
                    showTypedNote.value = false
                }
            },
            confirmButton = {
                SaveTypedNoteButton(onSaveTypedNote, typedNoteTitle, typedNoteBody, showTypedNote, state)()
            },
            dismissButton = {
                TextButton(
                    enabled = !state.typedNoteSaving,
                    onClick = { showTypedNote.value = false }
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("New typed note") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = typedNoteTitle.value,
                        onValueChange = { typedNoteTitle.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Title (optional)") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = typedNoteBody.value,
                        onValueChange = { typedNoteBody.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Note") },
                        minLines = 6
                    )
                    // Only messages that start with this prefix appear inside the dialog. Any
                    // other state.message is not shown here.
                    val typedNoteError = state.message?.takeIf {
                        it.startsWith("Typed note failed")
                    }
                    if (typedNoteError != null) {
                        Text(
                            typedNoteError,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        )
    }
    // modifier.fillMaxHeight lets the list below take the remaining height through weight(1f).
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                if (meetingsOnly) "Meetings" else "Library",
                style = MaterialTheme.typography.headlineMedium
            )
            IconButton(onClick = onRefresh) {
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = if (meetingsOnly) {
                        "Refresh meetings"
                    } else {
                        "Refresh Library"
                    }
                )
            }
        }
        // Typed notes can be created only from the full Library, not from the meetings-only view.
        if (!meetingsOnly) {
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = { showTypedNote.value = true }
            ) {
                Text("New typed note")
            }
        }
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (meetingsOnly) "Search meetings" else "Search recordings") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true
        )
        // The chips are omitted in meetingsOnly mode because the filter above ignores them there.
        if (!meetingsOnly) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Chip order follows the declaration order of LibraryFilter. The selectable
                // modifier with the RadioButton role makes them a single-choice group for
                // accessibility, and the 48dp minimum keeps the touch target usable.
                LibraryFilter.entries.forEach { filter ->
                    val selected = filter == selectedFilter.value
                    Surface(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = { selectedFilter.value = filter }
                            ),
                        shape = RoundedCornerShape(10.dp),
                        color = if (selected) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.surface
                        },
                        border = BorderStroke(
                            1.dp,
                            MaterialTheme.colorScheme.outline
                        )
                    ) {
                        Text(
                            filter.label,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)
                        )
                    }
                }
            }
        }
        when {
            // Placeholder cards appear only on the first load, while nothing is on screen. A
            // refresh with records already present keeps the current list visible.
            state.historyLoading && state.recentRecords.isEmpty() -> {
                repeat(4) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(76.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {}
                }
            }
            // This can also be reached when records are loaded but the chosen filter hides all of
            // them and no further page is left; with one left, the list below offers it.
            visibleRecords.isEmpty() && state.historyNextCursor == null -> {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            if (meetingsOnly) {
                                "Your meetings will appear here."
                            } else {
                                "Your recordings will appear here."
                            },
                            style = MaterialTheme.typography.titleLarge
                        )
                        // The message depends on the raw text in the field, not on the query the
                        // caller last received, so it can change before the search has run.
                        Text(
                            when {
                                query.value.isNotBlank() && meetingsOnly ->
                                    "No meetings match this search."

                                query.value.isNotBlank() ->
                                    "No recordings match this search."

                                meetingsOnly ->
                                    "Start a meeting capture to build your meeting history."

                                else ->
                                    "Start a meeting or quick note to build your Library."
                            }
                        )
                        // The start button is offered only when no search text is entered. With a
                        // query, an empty result means no match, not an empty history.
                        if (query.value.isBlank()) {
                            Button(onClick = onStartRecording) {
                                // StartRecordingLabel gets the meetingsOnly flag and is invoked
                                // inside the button to emit its label.
                                with(StartRecordingLabel(meetingsOnly)) { invoke() }
                            }
                        }
                    }
                }
            }
            else -> {
                // weight(1f) gives the list all remaining height, which keeps the error row below
                // pinned under it.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The row renderer is built once for the current visibleRecords and is called
                    // with each item's scope and index.
                    val rowContent = LibraryItemContent(visibleRecords, onSelect)
                    items(
                        count = visibleRecords.size,
                        key = { index -> visibleRecords[index].id }
                    ) { index -> rowContent(this, index) }
                    // The load-more entry appears only while a next cursor exists. Its fixed key
                    // must not equal any record id.
                    if (state.historyNextCursor != null) {
                        item(key = "load-more") {
                            LoadMoreItem(state, onLoadMore)
                        }
                    }
                }
            }
        }
        // The error row is drawn under whichever branch was chosen, including the skeleton. Retry
        // runs the same onRefresh as the header button.
        state.historyError?.let { message ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    message,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error
                )
                TextButton(onClick = onRefresh) {
                    Text("Retry")
                }
            }
        }
    }
}

/**
 * One tappable card per record with a one-line title, a metadata line, an optional preview and a
 * fixed status label.
 */
@Composable
internal fun LibraryRow(item: MobileHistoryItem, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The line is made of the kind label, the date and, if known, the duration. When
            // durationSeconds is null, let returns null and orEmpty gives "", so the line ends
            // after the date with no trailing separator.
            Text(
                "${item.kind.displayLabel} · ${formatRecordDate(item.createdAtMs)}${item.durationSeconds?.let { " · ${formatRecordingDuration(it)}" }.orEmpty()}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // A blank preview is left out completely instead of taking up an empty line.
            if (item.preview.isNotBlank()) {
                Text(item.preview, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(
                "Synced",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * Shows one record with its header, the tab content, and copy and share actions for the selected
 * tab. The name and category edit dialog reports back only through onUpdateRecord.
 */
@Composable
private fun RecordDetailScreen(
    item: MobileHistoryItem,
    settings: MobileSettings,
    onBack: () -> Unit,
    onUpdateRecord: (MobileHistoryItem, String, String, (MobileHistoryItem) -> Unit) -> Unit,
    isRegenerating: Boolean,
    onRegenerateSummary: (MobileHistoryItem, String, (MobileHistoryItem) -> Unit) -> Unit,
    onUpdateSettings: (MobileSettings) -> Unit,
    modifier: Modifier = Modifier,
    showBack: Boolean = true
) {
    // All of these states are keyed by item.id. Opening a different record resets the tab and
    // edits, while recomposing the same record keeps them.
    val tab = rememberSaveable(item.id) { mutableStateOf(DetailTab.TRANSCRIPT) }
    val showMetadata = rememberSaveable(item.id) { mutableStateOf(false) }
    // Seeded from item.title only when the id changes. A new title for the same id arriving from
    // state does not replace this value.
    val editedTitle = rememberSaveable(item.id) { mutableStateOf(item.title) }
    val editedCategory = rememberSaveable(item.id) { mutableStateOf(item.category) }
    // Each record's instructions field starts from the saved custom prompt in settings. Changes
    // stay local until Save or Regenerate passes them on through the column content.
    val summaryInstructions = rememberSaveable(item.id) {
        mutableStateOf(settings.customPrompt)
    }
    // The sections are parsed again on every recomposition rather than remembered, so they always
    // match the current item.
    val sections = HistoryDetailParser.parse(item)
    val context = LocalContext.current

    if (showMetadata.value) {
        AlertDialog(
            onDismissRequest = { showMetadata.value = false },
            // The edit dialog closes only when the update reports back through its callback.
            confirmButton = {
                RecordDetailSaveButton(onUpdateRecord, item, editedTitle, editedCategory, showMetadata)()
            },
            dismissButton = {
                TextButton(onClick = { showMetadata.value = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Edit name") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = editedTitle.value,
                        onValueChange = { editedTitle.value = it },
                        label = { Text("Name") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = editedCategory.value,
                        onValueChange = { editedCategory.value = it },
                        label = { Text("Type or category") },
                        singleLine = true
                    )
                }
            }
        )
    }

    Column(modifier = modifier.fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (showBack) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to Library") }
            }
            Column(modifier = Modifier.weight(1f)) {
                // The header reads editedTitle rather than item.title, so it shows whatever the
                // edit field holds.
                Text(editedTitle.value, style = MaterialTheme.typography.headlineMedium, maxLines = 2)
                Text(
                    "${formatRecordDate(item.createdAtMs)}${item.durationSeconds?.let { " · ${formatRecordingDuration(it)}" }.orEmpty()}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The edit dialog opens with the current editedTitle and editedCategory values as they
            // stand.
            IconButton(onClick = { showMetadata.value = true }) {
                Icon(Icons.Default.Edit, contentDescription = "Edit recording name")
            }
        }
        // The selector only changes tab, and the tab drives both the content pane and which text
        // the Copy and Share buttons act on.
        DetailTabSelector(tab.value) { tab.value = it }
        // RecordDetailColumnContent receives the parsed sections, the instruction state and the
        // tab state, and its result is invoked to emit the scrollable body. weight(1f) keeps the
        // action row visible at the bottom.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            content = { RecordDetailColumnContent(
                detail = sections,
                summaryInstructions = summaryInstructions,
                onUpdateSettings = onUpdateSettings,
                settings = settings,
                isRegeneratingSummary = isRegenerating,
                onRegenerateSummary = onRegenerateSummary,
                item = item,
                selectedTab = tab
            )() }
        )

        // The when is exhaustive over DetailTab, so adding a tab will not compile until the copy
        // source is chosen here.
        val textToCopy = when (tab.value) {
            DetailTab.TRANSCRIPT -> sections.transcript
            DetailTab.SUMMARY -> sections.summary
            DetailTab.ASSISTANT -> sections.assistant
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both actions are disabled when the active tab's text is blank. Copy uses the current
            // edited title as the clipboard label.
            OutlinedButton(
                modifier = Modifier.weight(1f),
                enabled = textToCopy.isNotBlank(),
                onClick = {
                    copyText(
                        context = context,
                        label = editedTitle.value,
                        text = textToCopy
                    )
                }
            ) {
                Text("Copy")
            }
            OutlinedButton(
                modifier = Modifier.weight(1f),
                enabled = textToCopy.isNotBlank(),
                onClick = { shareText(context, textToCopy) }
            ) {
                Text("Share text")
            }
        }
    }
}


/**
 * Shows the transcript with a fallback sentence when it is blank. SelectionContainer lets the user
 * select and copy parts of it.
 */
@Composable
internal fun DetailTranscript(transcript: String) {
    Text("Transcript", style = MaterialTheme.typography.titleLarge)
    SelectionContainer {
        Text(
            transcript.ifBlank { "No transcript text is available for this recording." },
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/**
 * Has no state of its own: the caller holds the instructions text and decides what Save and
 * Regenerate do with it.
 */
@Composable
internal fun DetailSummary(
    summary: String,
    instructions: String,
    onInstructionsChange: (String) -> Unit,
    onSave: () -> Unit,
    isRegenerating: Boolean,
    onRegenerate: () -> Unit
) {
    Text("Summary", style = MaterialTheme.typography.titleLarge)
    Text(
        summary.ifBlank {
            "A summary is not available for this recording. The transcript remains available."
        }
    )
    Spacer(Modifier.height(8.dp))
    Text("Summary instructions", style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(
        value = instructions,
        onValueChange = onInstructionsChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Custom summary instructions") },
        supportingText = {
            Text(
                "Saved on this device and applied to regeneration and future recordings."
            )
        },
        minLines = 3
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Instructions longer than 64,000 characters, counted as String.length, disable both Save
        // and Regenerate. At 64,001 characters both buttons turn off and no message explains why.
        OutlinedButton(
            modifier = Modifier.weight(1f),
            enabled = instructions.length <= 64_000,
            onClick = onSave
        ) {
            Text("Save")
        }
        // The button is also disabled while a regeneration for this record is running, so a second
        // request cannot be started from here.
        Button(
            modifier = Modifier.weight(1f),
            enabled = !isRegenerating && instructions.length <= 64_000,
            onClick = onRegenerate
        ) {
            Text(if (isRegenerating) "Regenerating…" else "Regenerate")
        }
    }
}

/**
 * Splits the assistant text into one card per line, or shows a hint when the text is blank.
 */
@Composable
internal fun DetailAssistant(assistant: String) {
    Text("Assistant", style = MaterialTheme.typography.titleLarge)
    if (assistant.isBlank()) {
        Text("Record a little more and SolvoZo will surface decisions, actions and open questions here.")
    } else {
        // lineSequence splits on \n, \r\n and \r, and blank lines are dropped. For example,
        // "a\n\nb" gives two cards.
        assistant.lineSequence().filter(String::isNotBlank).forEach { line ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                Text(line, modifier = Modifier.padding(12.dp))
            }
        }
    }
}

/**
 * An exhaustive when with no else, so adding a MobileRecordKind will not compile until it has a
 * label here.
 */
private val MobileRecordKind.displayLabel: String
    get() = when (this) {
        MobileRecordKind.MEETING -> "Meeting"
        MobileRecordKind.VOICE_NOTE -> "Voice note"
        MobileRecordKind.TEXT_NOTE -> "Text note"
    }
