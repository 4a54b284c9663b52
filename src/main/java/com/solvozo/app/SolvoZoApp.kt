/*
 * Chooses the app's top-level screen and wires the session manager's functions into the UI. The
 * manager's collected state and a saveable onboarding flag decide between onboarding, sign-in and
 * the signed-in shell. The signed-in shell keeps the current destination, the quick-note target
 * and two request counters in saveable state. It jumps to capture when recording starts, refreshes
 * notes or meeting history when their tab is entered, and turns a launch action into a destination
 * change before reporting the action consumed. The window width picks a bottom-bar scaffold or a
 * side rail, and both feed one dispatcher that gives each screen its callbacks.
 */
package com.solvozo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

/**
 * The gates are checked in a fixed order: onboarding comes first, even for a user who is already
 * signed in, and only then does a null session lead to the auth screen. Most callbacks are manager
 * method references passed straight down. The lifecycle-bound callbacks come from the caller.
 */
@Composable
fun SolvoZoApp(
    manager: FieldSessionManager,
    initialOnboardingCompleted: Boolean,
    onOnboardingCompleted: (Boolean) -> Unit,
    onStartRequested: (RecordingMode, String, String, String?) -> Unit,
    notice: RecordingPermissionNotice?,
    onDismissPermissionNotice: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onGoogleSignIn: () -> Unit,
    onOpenWebUrl: (String) -> Unit,
    action: AppLaunchAction = AppLaunchAction.DEFAULT,
    onLaunchActionConsumed: () -> Unit = {},
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so each
    // branch below recomposes from the latest manager state while the app is visible.
    val state by manager.state.collectAsStateWithLifecycle()
    // The saveable flag is seeded from initialOnboardingCompleted on first composition only. Later
    // changes to that parameter are ignored, and the local value survives configuration changes.
    // Completing onboarding sets this flag first and then reports true to the caller.
    var onboardingCompleted by rememberSaveable { mutableStateOf(initialOnboardingCompleted) }
    val localModelStatus = state.localSttDownloadState.status
    // Poll the local speech model state while its download is queued or running.
    LaunchedEffect(localModelStatus) {
        // The effect is keyed on the status, so any status change cancels the running loop and
        // relaunches the check. When the new status is neither QUEUED nor DOWNLOADING, the
        // relaunched effect does nothing and polling stops.
        if (state.localSttDownloadState.status in setOf(LocalSttDownloadStatus.QUEUED, LocalSttDownloadStatus.DOWNLOADING)) {
            // The loop has no exit of its own. It ends only when the key changes or this
            // composable leaves composition.
            while (true) {
                // The first refresh comes one second after the download enters a polled status,
                // then once every second after that.
                delay(1_000)
                manager.refreshLocalSttState()
            }
        }
    }

    // isSignedIn lets onboarding reflect an existing session. Finishing onboarding falls through
    // to the auth screen or the shell, depending on the session.
    if (!onboardingCompleted) {
        OnboardingScreen(
            isSignedIn = state.userSession != null,
            onComplete = {
                onboardingCompleted = true
                onOnboardingCompleted(true)
            },
        )
    } else if (state.userSession == null) {
        // Login, registration and password reset go straight to the manager. Once the manager
        // publishes a non-null session, the next recomposition shows the shell instead.
        AuthScreen(
            state = state,
            onLogin = manager::login,
            onRegister = manager::register,
            onForgotPassword = manager::forgotPassword,
            onGoogleSignIn = onGoogleSignIn,
        )
    } else {
        // onRefreshNotes is wrapped in a lambda rather than a method reference, so the shell
        // always passes the force flag explicitly.
        AuthenticatedApp(
            state = state,
            onStartRequested = onStartRequested,
            onRecoverDraft = manager::recoverDraftAndSave,
            onDiscardDraft = manager::discardRecoveredDraft,
            notice = notice,
            onDismissPermissionNotice = onDismissPermissionNotice,
            onOpenAppSettings = onOpenAppSettings,
            onStop = manager::stopAndFinalize,
            onAnalyzeNow = manager::analyzeNow,
            onRefreshHistory = manager::refreshHistory,
            onSearchHistory = manager::searchHistory,
            onLoadMoreHistory = manager::loadMoreHistory,
            onSaveTypedNote = manager::saveTypedNote,
            onRefreshNotes = { force -> manager.refreshNotes(force) },
            onLoadNote = manager::loadNote,
            onSetNotePinned = manager::setNotePinned,
            onRenameNote = manager::renameNote,
            onRegenerateNoteSummary = manager::regenerateNoteSummary,
            onArchiveNote = manager::archiveNote,
            onExportNote = manager::exportNote,
            onUpdateRecord = manager::updateRecordMetadata,
            onRegenerateSummary = manager::regenerateSummary,
            onRetryStyles = manager::refreshStyles,
            onUpdateSettings = manager::updateSettings,
            onRequestLocalModel = manager::requestLocalSttDownload,
            onCancelLocalModel = manager::cancelLocalSttDownload,
            onDeleteLocalModel = manager::deleteLocalSttModel,
            onRecheckLocalOutbox = manager::recheckLocalOutboxRecovery,
            onOpenWebUrl = onOpenWebUrl,
            onDeleteAccount = manager::requestAccountDeletion,
            onLogout = manager::logout,
            action = action,
            onLaunchActionConsumed = onLaunchActionConsumed,
        )
    }
}

/**
 * The signed-in shell owns the navigation state. It passes every callback unchanged to
 * DestinationContent, except for the closures that change its own destination or quick-note
 * target.
 */
@Composable
private fun AuthenticatedApp(
    state: FieldUiState,
    onStartRequested: (RecordingMode, String, String, String?) -> Unit,
    onRecoverDraft: () -> Unit,
    onDiscardDraft: () -> Unit,
    notice: RecordingPermissionNotice?,
    onDismissPermissionNotice: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onStop: () -> Unit,
    onAnalyzeNow: () -> Unit,
    onRefreshHistory: () -> Unit,
    onSearchHistory: (String) -> Unit,
    onLoadMoreHistory: () -> Unit,
    onSaveTypedNote: (String?, String, String, () -> Unit) -> Unit,
    onRefreshNotes: (Boolean) -> Unit,
    onLoadNote: (MobileNote) -> Unit,
    onSetNotePinned: (MobileNote, Boolean) -> Unit,
    onRenameNote: (MobileNote, String) -> Unit,
    onRegenerateNoteSummary: (MobileNote) -> Unit,
    onArchiveNote: (MobileNote) -> Unit,
    onExportNote: (MobileNote, (String) -> Unit) -> Unit,
    onUpdateRecord: (MobileHistoryItem, String, String, (MobileHistoryItem) -> Unit) -> Unit,
    onRegenerateSummary: (MobileHistoryItem, String, (MobileHistoryItem) -> Unit) -> Unit,
    onRetryStyles: () -> Unit,
    onUpdateSettings: (MobileSettings) -> Unit,
    onRequestLocalModel: () -> Unit,
    onCancelLocalModel: () -> Unit,
    onDeleteLocalModel: () -> Unit,
    onRecheckLocalOutbox: () -> Unit,
    onOpenWebUrl: (String) -> Unit,
    onDeleteAccount: () -> Unit,
    onLogout: () -> Unit,
    action: AppLaunchAction,
    onLaunchActionConsumed: () -> Unit,
) {
    // Starts on CAPTURE and is restored after recreation. A restored destination also re-runs the
    // destination effect below.
    var destination by rememberSaveable { mutableStateOf(AppDestination.CAPTURE) }
    // A null target means the next voice capture starts a new note. A note id is set when voice
    // capture is started from an existing note.
    var quickNoteTargetId by rememberSaveable { mutableStateOf<String?>(null) }
    // Each of the two counters is only incremented, once per matching launch action, and never
    // reset. quickNoteCaptureRequest goes to the capture screen and textNoteComposerRequest goes
    // to the notes screen as openComposerRequest.
    var quickNoteCaptureRequest by rememberSaveable { mutableIntStateOf(0) }
    var textNoteComposerRequest by rememberSaveable { mutableIntStateOf(0) }
    val isRecording = state.isRecording
    // Keyed on isRecording, so this runs when recording starts and on first composition if a
    // recording is already under way. Stopping a recording leaves the destination unchanged.
    LaunchedEffect(isRecording) {
        if (isRecording) {
            destination = AppDestination.CAPTURE
        }
    }
    // This also runs on first composition and after restoration. Entering Notes forces a notes
    // refresh, whereas the notes screen's own refresh passes false. Capture and Account trigger no
    // load.
    LaunchedEffect(destination) {
        when (destination) {
            AppDestination.NOTES -> onRefreshNotes(true)
            AppDestination.MEETINGS -> onRefreshHistory()
            AppDestination.CAPTURE,
            AppDestination.ACCOUNT,
            -> Unit
        }
    }
    // A LaunchedEffect relaunches only when its key changes, so the same action delivered twice in
    // a row without an intermediate value is handled once. The state changes happen before
    // onLaunchActionConsumed is called.
    LaunchedEffect(action) {
        when (action) {
            AppLaunchAction.NEW_VOICE_NOTE -> {
                // The target is cleared so the requested voice note is not attached to a note
                // picked earlier.
                quickNoteTargetId = null
                quickNoteCaptureRequest += 1
                destination = AppDestination.CAPTURE
                onLaunchActionConsumed()
            }

            AppLaunchAction.NEW_TEXT_NOTE -> {
                // The bump must happen together with the switch to NOTES, because the notes screen
                // receives the new counter value when it is composed.
                textNoteComposerRequest += 1
                destination = AppDestination.NOTES
                onLaunchActionConsumed()
            }

            AppLaunchAction.DEFAULT -> Unit
        }
    }

    // BoxWithConstraints exposes the incoming maxWidth, so the layout mode is re-derived whenever
    // the available width changes.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width in dp is truncated to an Int before classification. For example, a maxWidth of
        // 599.9 dp becomes 599.
        val mode = AppWindowMode.fromWidthDp(maxWidth.value.toInt())
        // The compact layout puts navigation in a Scaffold bottom bar and passes the scaffold
        // insets on as contentPadding. The wider layout uses a side rail, gives no insets (so the
        // default empty PaddingValues applies), and sizes content by weight instead.
        if (mode == AppWindowMode.COMPACT) {
            // The Scaffold places the brand bar and the bottom navigation around the content, and
            // its inner padding becomes the content's contentPadding.
            Scaffold(
                topBar = { AppBrandBar() },
                bottomBar = {
                    AppBottomNavigation(
                        selected = destination,
                        onDestinationSelected = { destination = it },
                    )
                },
            ) { paddingValues ->
                DestinationContent(
                    destination = destination,
                    mode = mode,
                    state = state,
                    onStartRequested = onStartRequested,
                    onRecoverDraft = onRecoverDraft,
                    onDiscardDraft = onDiscardDraft,
                    notice = notice,
                    onDismissPermissionNotice = onDismissPermissionNotice,
                    onOpenAppSettings = onOpenAppSettings,
                    onStop = onStop,
                    onAnalyzeNow = onAnalyzeNow,
                    onRefreshHistory = onRefreshHistory,
                    onSearchHistory = onSearchHistory,
                    onLoadMoreHistory = onLoadMoreHistory,
                    onSaveTypedNote = onSaveTypedNote,
                    onRefreshNotes = onRefreshNotes,
                    onLoadNote = onLoadNote,
                    onSetNotePinned = onSetNotePinned,
                    onRenameNote = onRenameNote,
                    onRegenerateNoteSummary = onRegenerateNoteSummary,
                    onArchiveNote = onArchiveNote,
                    onExportNote = onExportNote,
                    onUpdateRecord = onUpdateRecord,
                    onRegenerateSummary = onRegenerateSummary,
                    onRetryStyles = onRetryStyles,
                    onUpdateSettings = onUpdateSettings,
                    onRequestLocalModel = onRequestLocalModel,
                    onCancelLocalModel = onCancelLocalModel,
                    onDeleteLocalModel = onDeleteLocalModel,
                    onRecheckLocalOutbox = onRecheckLocalOutbox,
                    onOpenWebUrl = onOpenWebUrl,
                    onDeleteAccount = onDeleteAccount,
                    onLogout = onLogout,
                    quickNoteTargetId = quickNoteTargetId,
                    quickNoteCaptureRequest = quickNoteCaptureRequest,
                    textNoteComposerRequest = textNoteComposerRequest,
                    onQuickNoteTargetChanged = { quickNoteTargetId = it },
                    onDestinationSelected = { destination = it },
                    modifier = Modifier,
                    contentPadding = paddingValues,
                )
            }
        } else {
            // In wide windows the rail sits at the start, and the Column with weight 1f takes all
            // of the remaining width.
            Row(Modifier.fillMaxSize()) {
                AppNavigationRail(
                    selected = destination,
                    onDestinationSelected = { destination = it },
                )
                Column(Modifier.weight(1f)) {
                    AppBrandBar()
                    // weight(1f) inside the Column lets the destination fill the height left under
                    // the brand bar. No contentPadding is passed, so the default empty
                    // PaddingValues applies.
                    DestinationContent(
                        destination = destination,
                        mode = mode,
                        state = state,
                        onStartRequested = onStartRequested,
                        onRecoverDraft = onRecoverDraft,
                        onDiscardDraft = onDiscardDraft,
                        notice = notice,
                        onDismissPermissionNotice = onDismissPermissionNotice,
                        onOpenAppSettings = onOpenAppSettings,
                        onStop = onStop,
                        onAnalyzeNow = onAnalyzeNow,
                        onRefreshHistory = onRefreshHistory,
                        onSearchHistory = onSearchHistory,
                        onLoadMoreHistory = onLoadMoreHistory,
                        onSaveTypedNote = onSaveTypedNote,
                        onRefreshNotes = onRefreshNotes,
                        onLoadNote = onLoadNote,
                        onSetNotePinned = onSetNotePinned,
                        onRenameNote = onRenameNote,
                        onRegenerateNoteSummary = onRegenerateNoteSummary,
                        onArchiveNote = onArchiveNote,
                        onExportNote = onExportNote,
                        onUpdateRecord = onUpdateRecord,
                        onRegenerateSummary = onRegenerateSummary,
                        onRetryStyles = onRetryStyles,
                        onUpdateSettings = onUpdateSettings,
                        onRequestLocalModel = onRequestLocalModel,
                        onCancelLocalModel = onCancelLocalModel,
                        onDeleteLocalModel = onDeleteLocalModel,
                        onRecheckLocalOutbox = onRecheckLocalOutbox,
                        onOpenWebUrl = onOpenWebUrl,
                        onDeleteAccount = onDeleteAccount,
                        onLogout = onLogout,
                        quickNoteTargetId = quickNoteTargetId,
                        quickNoteCaptureRequest = quickNoteCaptureRequest,
                        textNoteComposerRequest = textNoteComposerRequest,
                        onQuickNoteTargetChanged = { quickNoteTargetId = it },
                        onDestinationSelected = { destination = it },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Dispatches exhaustively on the destination, so adding an AppDestination entry fails to compile
 * until it is handled here. Every branch receives the same modifier and contentPadding.
 */
@Composable
private fun DestinationContent(
    destination: AppDestination,
    mode: AppWindowMode,
    state: FieldUiState,
    onStartRequested: (RecordingMode, String, String, String?) -> Unit,
    onRecoverDraft: () -> Unit,
    onDiscardDraft: () -> Unit,
    notice: RecordingPermissionNotice?,
    onDismissPermissionNotice: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onStop: () -> Unit,
    onAnalyzeNow: () -> Unit,
    onRefreshHistory: () -> Unit,
    onSearchHistory: (String) -> Unit,
    onLoadMoreHistory: () -> Unit,
    onSaveTypedNote: (String?, String, String, () -> Unit) -> Unit,
    onRefreshNotes: (Boolean) -> Unit,
    onLoadNote: (MobileNote) -> Unit,
    onSetNotePinned: (MobileNote, Boolean) -> Unit,
    onRenameNote: (MobileNote, String) -> Unit,
    onRegenerateNoteSummary: (MobileNote) -> Unit,
    onArchiveNote: (MobileNote) -> Unit,
    onExportNote: (MobileNote, (String) -> Unit) -> Unit,
    onUpdateRecord: (MobileHistoryItem, String, String, (MobileHistoryItem) -> Unit) -> Unit,
    onRegenerateSummary: (MobileHistoryItem, String, (MobileHistoryItem) -> Unit) -> Unit,
    onRetryStyles: () -> Unit,
    onUpdateSettings: (MobileSettings) -> Unit,
    onRequestLocalModel: () -> Unit,
    onCancelLocalModel: () -> Unit,
    onDeleteLocalModel: () -> Unit,
    onRecheckLocalOutbox: () -> Unit,
    onOpenWebUrl: (String) -> Unit,
    onDeleteAccount: () -> Unit,
    onLogout: () -> Unit,
    quickNoteTargetId: String?,
    quickNoteCaptureRequest: Int,
    textNoteComposerRequest: Int,
    onQuickNoteTargetChanged: (String?) -> Unit,
    onDestinationSelected: (AppDestination) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
) {
    when (destination) {
        // onOpenLibrary branches on state.mode, the recording mode, not on the window mode: a
        // meeting recording opens Meetings and any other mode opens Notes.
        AppDestination.CAPTURE -> RecordScreen(
            state = state,
            mode = mode,
            onStart = onStartRequested,
            onRecoverDraft = onRecoverDraft,
            onDiscardDraft = onDiscardDraft,
            notice = notice,
            onDismissNotice = onDismissPermissionNotice,
            onOpenAppSettings = onOpenAppSettings,
            onStop = onStop,
            onAnalyzeNow = onAnalyzeNow,
            onUpdateSettings = onUpdateSettings,
            onRequestLocalModel = onRequestLocalModel,
            onCancelLocalModel = onCancelLocalModel,
            onDeleteLocalModel = onDeleteLocalModel,
            onRetryStyles = onRetryStyles,
            onOpenLibrary = {
                onDestinationSelected(
                    if (state.mode == RecordingMode.MEETING) {
                        AppDestination.MEETINGS
                    } else {
                        AppDestination.NOTES
                    },
                )
            },
            quickNoteTargetId = quickNoteTargetId,
            quickNoteCaptureRequest = quickNoteCaptureRequest,
            modifier = modifier,
            contentPadding = contentPadding,
        )

        // The screen's own refresh passes force false, unlike the forced refresh on tab entry.
        // onStartVoice stores the note's id, or null for a new note, before switching to capture,
        // so the capture screen receives the target on the same recomposition.
        AppDestination.NOTES -> NotesScreen(
            state = state,
            onRefresh = { onRefreshNotes(false) },
            onSaveTypedNote = onSaveTypedNote,
            onLoadNote = onLoadNote,
            onStartVoice = { note ->
                onQuickNoteTargetChanged(note?.id)
                onDestinationSelected(AppDestination.CAPTURE)
            },
            onRename = onRenameNote,
            onSetPinned = onSetNotePinned,
            onRegenerateSummary = onRegenerateNoteSummary,
            onArchive = onArchiveNote,
            onExport = onExportNote,
            openComposerRequest = textNoteComposerRequest,
            modifier = modifier,
            contentPadding = contentPadding,
        )

        // The library is shown with meetingsOnly set. Its typed-note saves call onSaveTypedNote
        // with the first argument fixed to null, and its start-recording action only navigates to
        // capture.
        AppDestination.MEETINGS -> LibraryScreen(
            state = state,
            windowMode = mode,
            onRefresh = onRefreshHistory,
            onSearch = onSearchHistory,
            onLoadMore = onLoadMoreHistory,
            onStartRecording = { onDestinationSelected(AppDestination.CAPTURE) },
            onSaveTypedNote = { title, body, onSaved -> onSaveTypedNote(null, title, body, onSaved) },
            onUpdateRecord = onUpdateRecord,
            onRegenerateSummary = onRegenerateSummary,
            onUpdateSettings = onUpdateSettings,
            meetingsOnly = true,
            modifier = modifier,
            contentPadding = contentPadding,
        )

        // The account screen shares the settings, local-model, style-retry and logout callbacks
        // that capture also receives, plus the outbox recheck, web links and account deletion.
        AppDestination.ACCOUNT -> AccountScreen(
            state = state,
            onUpdateSettings = onUpdateSettings,
            onRequestLocalModel = onRequestLocalModel,
            onCancelLocalModel = onCancelLocalModel,
            onDeleteLocalModel = onDeleteLocalModel,
            onRecheckLocalOutbox = onRecheckLocalOutbox,
            onRetryStyles = onRetryStyles,
            onOpenWebUrl = onOpenWebUrl,
            onDeleteAccount = onDeleteAccount,
            onLogout = onLogout,
            modifier = modifier,
            contentPadding = contentPadding,
        )
    }
}

/**
 * A full-width surface at least 60 dp tall, showing the brand mark inset 16 dp from the start at
 * 36 dp square.
 */
@Composable
private fun AppBrandBar() {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Box(contentAlignment = Alignment.CenterStart) {
            BrandMark(Modifier.padding(horizontal = 16.dp).size(36.dp))
        }
    }
}

/**
 * The items follow AppDestination.entries in declaration order. Each icon has no content
 * description, and the visible label text names the item.
 */
@Composable
private fun AppBottomNavigation(
    selected: AppDestination,
    onDestinationSelected: (AppDestination) -> Unit,
) {
    NavigationBar {
        AppDestination.entries.forEach { destination ->
            NavigationBarItem(
                selected = destination == selected,
                onClick = { onDestinationSelected(destination) },
                icon = { Icon(destination.icon, contentDescription = null) },
                label = { Text(destination.label) },
            )
        }
    }
}

/**
 * This mirrors the bottom navigation item for item, so both layouts offer the same destinations in
 * the same order with the same selection rule.
 */
@Composable
private fun AppNavigationRail(
    selected: AppDestination,
    onDestinationSelected: (AppDestination) -> Unit,
) {
    NavigationRail {
        AppDestination.entries.forEach { destination ->
            NavigationRailItem(
                selected = destination == selected,
                onClick = { onDestinationSelected(destination) },
                icon = { Icon(destination.icon, contentDescription = null) },
                label = { Text(destination.label) },
            )
        }
    }
}

/**
 * The when is an exhaustive expression over the enum, so a new destination must be given an icon
 * here before the file compiles.
 */
private val AppDestination.icon: ImageVector
    get() = when (this) {
        AppDestination.CAPTURE -> Icons.Default.Mic
        AppDestination.NOTES -> Icons.Default.Description
        AppDestination.MEETINGS -> Icons.Default.Groups
        AppDestination.ACCOUNT -> Icons.Default.AccountCircle
    }
