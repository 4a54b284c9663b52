/*
 * Composes the capture screen from FieldUiState plus a mode chosen on screen, and hands every
 * action back through callbacks. When idle, the screen shows the user's pick; while a session is
 * busy, it shows the session's mode. That shown mode selects the workspace that seeds the title
 * and language. It also picks the RecordingUiPolicy presentation that gates Start and Stop, and
 * decides whether the meeting assistant and summary style appear. Title and language are edited
 * locally and leave the screen only through onStart. Private helpers draw the permission notice,
 * draft recovery, audio level, transcript, assistant and summary style.
 */
package com.solvozo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solvozo.app.ui.theme.LocalSolvoZoColors

/**
 * Capture: pick Meeting or Quick note, set title and language, start and stop, and follow the
 * transcript, the audio level and (for meetings) the live assistant. Status copy and which of
 * Start and Stop are enabled come from RecordingUiPolicy.
 */
@Composable
internal fun RecordScreen(
    state: FieldUiState,
    mode: AppWindowMode,
    onStart: (RecordingMode, String, String, String?) -> Unit,
    onRecoverDraft: () -> Unit,
    onDiscardDraft: () -> Unit,
    notice: RecordingPermissionNotice?,
    onDismissNotice: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onStop: () -> Unit,
    onAnalyzeNow: () -> Unit,
    onUpdateSettings: (MobileSettings) -> Unit,
    onRequestLocalModel: () -> Unit,
    onCancelLocalModel: () -> Unit,
    onDeleteLocalModel: () -> Unit,
    onRetryStyles: () -> Unit,
    onOpenLibrary: () -> Unit,
    quickNoteTargetId: String?,
    quickNoteCaptureRequest: Int,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
) {
    // Seeded from the session's mode only on first composition. After that it changes only through
    // a tap on the mode row or the quick-note effect below.
    var selectedMode by rememberSaveable { mutableStateOf(state.mode) }
    var showLanguagePicker by rememberSaveable { mutableStateOf(false) }
    // A voice-note request or a note picked as target switches the screen to Quick note.
    LaunchedEffect(quickNoteCaptureRequest, quickNoteTargetId) {
        // The effect restarts whenever either key changes. A counter of 0 with no target leaves
        // the user's pick alone. Each new counter value forces Quick note again, even if the user
        // had moved to Meeting.
        if (quickNoteCaptureRequest > 0 || quickNoteTargetId != null) selectedMode = RecordingMode.QUICK_NOTE
    }
    // While a session is busy the screen follows the session's mode.
    val shownMode = if (state.isBusy) state.mode else selectedMode
    // The workspace follows shownMode, so a busy session always shows its own transcript and audio
    // level.
    val workspace = state.workspace(shownMode)
    // Seeded per mode from its workspace; the typed values go to onStart.
    var title by rememberSaveable(shownMode) { mutableStateOf(workspace.title) }
    // Because shownMode is the key, any mode change discards the typed title and language. They
    // are re-seeded from the new mode's workspace, including when a busy session forces the
    // switch.
    var language by rememberSaveable(shownMode) { mutableStateOf(workspace.language) }
    // canStart gates not only Start but also the title field and the language button, so they lock
    // whenever starting is not allowed.
    val presentation = RecordingUiPolicy.presentation(state, shownMode)
    // Null when there is no target id or the id is not in state.notes. In that case the "Adding
    // to" line stays hidden, but the id is still passed to onStart.
    val targetNote = state.notes.firstOrNull { it.id == quickNoteTargetId }
    val horizontalPadding = if (mode == AppWindowMode.COMPACT) 16.dp else 24.dp

    // The dialog edits only the local language. Nothing is saved until Start passes the value to
    // onStart.
    if (showLanguagePicker) {
        LanguagePickerDialog(
            selectedLanguage = language,
            onLanguageSelected = { language = it },
            onDismiss = { showLanguagePicker = false },
        )
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = horizontalPadding, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The permission notice comes first, then any recovered draft, above the rest of the
        // controls.
        notice?.let { PermissionNoticeCard(it, onDismissNotice, onOpenAppSettings) }
        state.recoveredDraft?.let { draft ->
            RecoveredDraftPrompt(draft, enabled = !state.isBusy, onRecoverDraft, onDiscardDraft)
        }
        // Only MEETING and QUICK_NOTE are offered, in that order. A tap while busy is impossible
        // because the row is disabled, so selectedMode changes only while idle.
        ChoiceRow(
            listOf(RecordingMode.MEETING, RecordingMode.QUICK_NOTE),
            shownMode,
            { it.displayName },
            { selectedMode = it },
            enabled = !state.isBusy,
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(presentation.primary, style = MaterialTheme.typography.headlineMedium)
            Text(presentation.supporting, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Other messages (an ERROR one is already the primary line) show beneath.
            state.message
                ?.takeIf { it.isNotBlank() && state.status != SessionStatus.ERROR }
                ?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Whether the level bar shows is up to the policy, not the mode.
        if (presentation.showAudioLevel) {
            AudioLevelRow(workspace.audioLevel)
        }
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = presentation.canStart,
            label = { Text("Title") },
            singleLine = true,
        )
        OutlinedButton(
            onClick = { showLanguagePicker = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = presentation.canStart,
        ) {
            Text("Language: ${LanguageOptions.labelFor(language)}")
        }
        if (shownMode == RecordingMode.QUICK_NOTE && targetNote != null) {
            Text("Adding to ${targetNote.title}", color = MaterialTheme.colorScheme.primary)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only a quick note carries the target note; a meeting always starts its own record.
            Button(
                onClick = {
                    onStart(
                        shownMode,
                        title,
                        language,
                        quickNoteTargetId.takeIf { shownMode == RecordingMode.QUICK_NOTE },
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = presentation.canStart,
            ) {
                with(StartRecordingLabel(shownMode == RecordingMode.MEETING)) { invoke() }
            }
            // Stop takes no mode or arguments. Its colours come from the app's live palette
            // instead of the Material scheme.
            Button(
                onClick = onStop,
                modifier = Modifier.weight(1f),
                enabled = presentation.canStop,
                colors = ButtonDefaults.buttonColors(
                    containerColor = LocalSolvoZoColors.current.live,
                    contentColor = LocalSolvoZoColors.current.liveContent,
                ),
            ) {
                Text("Stop")
            }
        }
        // The transcript card is drawn in both modes from the shown mode's workspace.
        TranscriptCard(workspace)
        // The assistant appears only in Meeting mode. The summary row also needs meeting summaries
        // switched on in settings.
        if (shownMode == RecordingMode.MEETING) {
            LiveAssistantCard(LiveAssistantUiPolicy.presentation(state, shownMode), onAnalyzeNow)
            if (state.settings.meetingSummariesEnabled) {
                SummaryStyleRow(state, onRetryStyles)
            }
        }
        // The route can't change while a session runs; recordingRoute shows the one in use.
        TranscriptionRouteSelector(
            route = state.recordingRoute,
            enabled = !state.isBusy,
            onRouteSelected = { onUpdateSettings(state.settings.copy(transcriptionRoute = it)) },
        )
        // The model controls appear only when the route in use is ON_DEVICE, whereas the privacy
        // panel always shows them.
        if (state.recordingRoute == TranscriptionRoute.ON_DEVICE) {
            LocalModelControls(
                downloadState = state.localSttDownloadState,
                onRequestLocalModel = onRequestLocalModel,
                onCancelLocalModel = onCancelLocalModel,
                onDeleteLocalModel = onDeleteLocalModel,
            )
        }
        TextButton(onClick = onOpenLibrary, modifier = Modifier.fillMaxWidth()) {
            // The label follows state.mode rather than shownMode, so while idle it can differ from
            // the mode picked on screen.
            Text(if (state.mode == RecordingMode.MEETING) "Open Meetings" else "Open Notes")
        }
    }
}

@Composable
private fun PermissionNoticeCard(
    notice: RecordingPermissionNotice,
    onDismiss: () -> Unit,
    onOpenAppSettings: () -> Unit,
) {
    // Drawn in error-container colours. Both buttons go straight to the caller, which decides when
    // notice becomes null and the card disappears.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(notice.title, fontWeight = FontWeight.SemiBold)
            Text(notice.message)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onOpenAppSettings) { Text("Open settings") }
                TextButton(onClick = onDismiss) { Text("Dismiss") }
            }
        }
    }
}

/**
 * An interrupted recording asks in a dialog that only a choice closes; a failed save shows a card.
 */
@Composable
private fun RecoveredDraftPrompt(
    draft: RecoveredRecordingDraft,
    enabled: Boolean,
    onRecover: () -> Unit,
    onDiscard: () -> Unit,
) {
    // requiresModal chooses between the dialog and the inline card. Either way the wording comes
    // from the same presentation.
    val presentation = RecordingRecoveryPresentationPolicy.forDraft(draft)
    // onDismissRequest does nothing, so back presses and outside taps are ignored. Both buttons
    // are disabled while a session is busy, so the dialog then stays open until the session ends.
    if (presentation.requiresModal) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = onRecover, enabled = enabled) { Text(presentation.confirmLabel) }
            },
            dismissButton = {
                TextButton(onClick = onDiscard, enabled = enabled) { Text("Discard") }
            },
            title = { Text(presentation.title) },
            text = { Text(presentation.message) },
        )
        // Returning here stops the inline card from also being drawn under the dialog.
        return
    }
    // The card form uses a filled button for the confirm action, giving it more weight than
    // Discard.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(presentation.title, fontWeight = FontWeight.SemiBold)
            Text(presentation.message)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onRecover, enabled = enabled) { Text(presentation.confirmLabel) }
                TextButton(onClick = onDiscard, enabled = enabled) { Text("Discard") }
            }
        }
    }
}

@Composable
private fun AudioLevelRow(level: AudioLevel) {
    // For example, -45 dB gives (-45 + 90) / 90 = 0.5. Values below -90 or above 0 are clamped to
    // the ends.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The -90 dB floor maps to empty and 0 dB to full.
        LinearProgressIndicator(
            progress = { ((level.db + 90f) / 90f).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
        )
        // The label is read from level.quality alone, separately from the db value that drives the
        // bar.
        Text(
            when (level.quality) {
                SignalQuality.SILENT -> "Signal: silent"
                SignalQuality.LOW -> "Signal: low"
                SignalQuality.GOOD -> "Signal: good"
            },
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Confirmed text first, then the live (interim) words in the muted colour.
 */
@Composable
private fun TranscriptCard(workspace: RecordingWorkspaceState) {
    // fullTranscript is shown as given, while the interim text is trimmed, so interim text made
    // only of whitespace counts as nothing.
    val confirmed = workspace.fullTranscript
    val live = workspace.interimTranscript.trim()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Transcript", style = MaterialTheme.typography.titleLarge)
            // The placeholder shows only when both parts are blank. Otherwise each non-blank part
            // is drawn on its own.
            if (confirmed.isBlank() && live.isBlank()) {
                Text("The transcript appears here as you speak.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (confirmed.isNotBlank()) Text(confirmed)
            if (live.isNotBlank()) Text(live, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun LiveAssistantCard(presentation: LiveAssistantPresentation, onAnalyzeNow: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Meeting Assistant", style = MaterialTheme.typography.titleLarge)
            Text(presentation.statusLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Enabled purely by canAnalyze. The label switches to "Analyzing…" from isAnalyzing,
            // independently of whether the button is enabled.
            OutlinedButton(
                onClick = onAnalyzeNow,
                modifier = Modifier.fillMaxWidth(),
                enabled = presentation.canAnalyze,
            ) {
                Text(if (presentation.isAnalyzing) "Analyzing…" else "Analyze now")
            }
            // Newest insight first.
            presentation.insights.asReversed().forEach { insight ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(insight.title, fontWeight = FontWeight.SemiBold)
                        Text(insight.content)
                        // The sources line appears only when references exist. Their titles are
                        // joined with the default ", " separator, e.g. "Sources: A, B".
                        if (insight.references.isNotEmpty()) {
                            Text(
                                "Sources: ${insight.references.joinToString { it.title }}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SummaryStyleRow(state: FieldUiState, onRetryStyles: () -> Unit) {
    // When resolve returns null, the line falls back to the style name stored in settings.
    val style = SummaryStyleSelection.resolve(state.settings, state.availableStyles)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "Summary style: ${style?.name ?: state.settings.summaryStyleName}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Retry is disabled while a reload runs, but the old error stays visible until
        // state.stylesError is cleared.
        state.stylesError?.let { error ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(error, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onRetryStyles, enabled = !state.stylesLoading) { Text("Retry") }
            }
        }
    }
}
