/*
 * Renders the account and settings screen as one scrolling column of grouped cards, with overlay
 * dialogs for licence text, language choice, summary style choice and account deletion. All data
 * comes in through the FieldUiState argument, and every change leaves through the callbacks, so
 * the screen holds no persistent state of its own. Theme and transcription-route choices are sent
 * to onUpdateSettings at once. Language, assistant toggles, insight frequency and summary style
 * are kept in local saveable state until the Save assistant settings button copies them into
 * state.settings. Small private composables give the groups, info rows, toggles and link buttons a
 * shared layout.
 */
package com.solvozo.app

import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.SettingsSuggest
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Visibility flags for each dialog live in this composable, and each dialog is drawn ahead of the
 * main Column only while its flag or asset name is set. Destructive actions go only to
 * onDeleteAccount, onLogout and onDeleteLocalModel.
 */
@Composable
fun AccountScreen(
    state: FieldUiState,
    onUpdateSettings: (MobileSettings) -> Unit,
    onRequestLocalModel: () -> Unit,
    onCancelLocalModel: () -> Unit,
    onDeleteLocalModel: () -> Unit,
    onRecheckLocalOutbox: () -> Unit,
    onRetryStyles: () -> Unit,
    onOpenWebUrl: (String) -> Unit,
    onDeleteAccount: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
) {
    // These drafts are seeded from state.settings on first composition and survive configuration
    // changes. They are not keyed to the settings, so a later change to state.settings does not
    // overwrite them while the screen stays composed. They reach storage only through the Save
    // assistant settings button.
    var localLanguage by rememberSaveable { mutableStateOf(state.settings.defaultLanguage) }
    var insightsEnabled by rememberSaveable { mutableStateOf(state.settings.meetingInsightsEnabled) }
    // The slider works in Float, so the stored Int trigger is widened here and narrowed again with
    // toInt on save.
    var insightWordTrigger by rememberSaveable {
        mutableStateOf(state.settings.meetingInsightWordTrigger.toFloat())
    }
    var documentResearchEnabled by rememberSaveable {
        mutableStateOf(state.settings.meetingDocumentResearchEnabled)
    }
    var webResearchEnabled by rememberSaveable {
        mutableStateOf(state.settings.meetingWebResearchEnabled)
    }
    var summariesEnabled by rememberSaveable {
        mutableStateOf(state.settings.meetingSummariesEnabled)
    }
    // These flags and texts are UI-only and are never written to settings.
    var showLanguagePicker by rememberSaveable { mutableStateOf(false) }
    var showStylePicker by rememberSaveable { mutableStateOf(false) }
    var showDeleteAccountDialog by rememberSaveable { mutableStateOf(false) }
    // This holds the typed confirmation word. Both dismiss paths reset it to empty, so reopening
    // the dialog always starts unconfirmed.
    var deleteAccountConfirmation by rememberSaveable { mutableStateOf("") }
    // This is the file name under assets/licenses whose text dialog is open, or null when no
    // licence dialog is shown.
    var activeLicenseAsset by rememberSaveable { mutableStateOf<String?>(null) }
    // Unlike the drafts above, this is keyed to the stored summaryStyleId. When that id changes,
    // the local selection is thrown away and reseeded from the new value.
    var selectedStyleId by rememberSaveable(state.settings.summaryStyleId) {
        mutableStateOf(state.settings.summaryStyleId)
    }
    // The context is needed below to read licence assets, start the input-method settings activity
    // and reach InputMethodManager.
    val context = LocalContext.current

    // The licence dialog exists only while an asset name is set, and both Close and outside
    // dismissal clear it back to null.
    activeLicenseAsset?.let { asset ->
        val activeLicenseText = remember(asset) {
            runCatching {
                context.assets.open("licenses/$asset").bufferedReader().use { it.readText() }
            }.getOrElse { "This licence text could not be opened." }
        }
        // The title is built from the asset name by dropping the final extension and turning
        // underscores into spaces. For example, "ABC_DEF.txt" becomes "ABC DEF".
        AlertDialog(
            onDismissRequest = { activeLicenseAsset = null },
            confirmButton = {
                TextButton(onClick = { activeLicenseAsset = null }) {
                    Text("Close")
                }
            },
            title = {
                Text(asset.substringBeforeLast('.').replace('_', ' '))
            },
            text = {
                Text(
                    text = activeLicenseText,
                    modifier = Modifier
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodySmall,
                )
            },
        )
    }

    // The picker only changes the local draft language. The choice is saved with the assistant
    // settings, not when the dialog closes.
    if (showLanguagePicker) {
        LanguagePickerDialog(
            selectedLanguage = localLanguage,
            onLanguageSelected = { localLanguage = it },
            onDismiss = { showLanguagePicker = false },
        )
    }

    // Loading, error and retry come straight from state, so a failed style fetch can be retried
    // from inside the picker. A pick only updates selectedStyleId.
    if (showStylePicker) {
        SummaryStylePickerDialog(
            styles = state.availableStyles,
            selectedStyleId = selectedStyleId,
            loading = state.stylesLoading,
            error = state.stylesError,
            onRetry = onRetryStyles,
            onStyleSelected = { selectedStyleId = it.id },
            onDismiss = { showStylePicker = false },
        )
    }

    // While state.accountDeletionInProgress is true, outside dismissal is ignored and Cancel, the
    // text field and the confirm button are all disabled. This keeps the dialog locked until the
    // deletion call settles.
    if (showDeleteAccountDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!state.accountDeletionInProgress) {
                    showDeleteAccountDialog = false
                    deleteAccountConfirmation = ""
                }
            },
            confirmButton = {
                TextButton(
                    onClick = onDeleteAccount,
                    enabled = deleteAccountConfirmation == "DELETE" &&
                        !state.accountDeletionInProgress,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                    content = DeleteAccountButtonLabel(state),
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDeleteAccountDialog = false
                        deleteAccountConfirmation = ""
                    },
                    enabled = !state.accountDeletionInProgress,
                ) {
                    Text("Cancel")
                }
            },
            icon = {
                Icon(Icons.Outlined.Warning, contentDescription = null)
            },
            title = {
                Text("Delete account?")
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "This cancels any active subscription and schedules your SolvoZo " +
                            "account and associated data for deletion. You can recover it by " +
                            "signing in during the 30-day recovery window.",
                    )
                    Text(
                        "Type DELETE to confirm.",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Typing is blocked during deletion so the text cannot change while a request
                    // is in flight.
                    OutlinedTextField(
                        value = deleteAccountConfirmation,
                        onValueChange = { deleteAccountConfirmation = it },
                        enabled = !state.accountDeletionInProgress,
                        label = { Text("Confirmation") },
                        singleLine = true,
                    )
                }
            },
        )
    }

    // The outer contentPadding is applied before scrolling, so it stays fixed around the viewport.
    // The inner 20dp by 16dp padding scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Account", style = MaterialTheme.typography.headlineMedium)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // With no session, the email line renders as an empty string instead of
                    // failing.
                    Text(
                        text = state.userSession?.email.orEmpty(),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "SolvoZo account connected",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    "Available at vendor.example: full web workspace and plan management.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Logout is blocked while account deletion is in progress.
                OutlinedButton(
                    onClick = onLogout,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.accountDeletionInProgress,
                ) {
                    Text("Log out")
                }
            }
        }

        // The recovery banner appears only when state flags the local outbox, and its button just
        // forwards to onRecheckLocalOutbox.
        if (state.localOutboxRecoveryRequired) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "Secure local recordings need attention",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Keep app data intact while SolvoZo rechecks encrypted local storage.",
                    )
                    Button(
                        onClick = onRecheckLocalOutbox,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Recheck local storage")
                    }
                }
            }
        }

        AccountGroup("Appearance") {
            // There is one selectable card per theme enum entry, with radio semantics for
            // accessibility. Tapping a card sends the updated settings right away, with no save
            // step.
            AppThemePreference.entries.forEach { option ->
                val isSelected = option == state.settings.themePreference
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .selectable(
                            selected = isSelected,
                            role = Role.RadioButton,
                            onClick = {
                                onUpdateSettings(
                                    state.settings.copy(themePreference = option),
                                )
                            },
                        ),
                    shape = RoundedCornerShape(8.dp),
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                    contentColor = if (isSelected) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                ) {
                    SettingsInfoRow(
                        icon = {
                            Icon(
                                imageVector = when (option) {
                                    AppThemePreference.SYSTEM -> Icons.Outlined.SettingsSuggest
                                    AppThemePreference.LIGHT -> Icons.Outlined.LightMode
                                    AppThemePreference.DARK -> Icons.Outlined.DarkMode
                                },
                                contentDescription = null,
                            )
                        },
                        title = option.displayName,
                        subtitle = if (isSelected) {
                            "Active app appearance"
                        } else {
                            "Select this appearance"
                        },
                    )
                }
            }
        }

        AccountGroup("Transcription and privacy") {
            // The route change is sent at once. The language shown is the local draft, and its
            // click only opens the picker.
            PrivacySettingsPanel(
                route = state.settings.transcriptionRoute,
                localModelState = state.localSttDownloadState,
                defaultLanguage = localLanguage,
                onRouteSelected = { onUpdateSettings(state.settings.copy(transcriptionRoute = it)) },
                onDefaultLanguageClick = { showLanguagePicker = true },
                onRequestLocalModel = onRequestLocalModel,
                onCancelLocalModel = onCancelLocalModel,
                onDeleteLocalModel = onDeleteLocalModel,
            )
        }

        AccountGroup("Meeting Assistant") {
            Text(
                "Live insights can combine the meeting transcript with Account documents and Live web research when you enable those sources.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Tapping the card opens the style picker. The title shows the name of the style whose
            // id matches selectedStyleId, and it is blank when no loaded style matches, for
            // example before styles have loaded.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showStylePicker = true },
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                SettingsInfoRow(
                    icon = {
                        Icon(Icons.Outlined.AutoAwesome, contentDescription = null)
                    },
                    title = state.availableStyles
                        .firstOrNull { it.id == selectedStyleId }
                        ?.name
                        .orEmpty(),
                    subtitle = "Post-meeting summary style",
                )
            }
            // Each switch here only edits a local draft, and nothing is sent until Save is
            // pressed.
            SettingsToggle(
                title = "Automatic live insights",
                subtitle = "Surface decisions, actions and open questions while recording.",
                checked = insightsEnabled,
                onCheckedChange = { insightsEnabled = it },
            )
            // Frequency and research toggles are hidden while insights are off, but their drafts
            // keep their values and are still saved.
            if (insightsEnabled) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Insight frequency", fontWeight = FontWeight.SemiBold)
                    Text(
                        text = "Every ${insightWordTrigger.toInt()} new words",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // With range 100 to 1000 and 8 steps, there are 10 positions 100 apart. For
                    // example, the slider snaps to 100, 200, up to 1000, and the label reads
                    // "Every 300 new words" at the third stop.
                    Slider(
                        value = insightWordTrigger,
                        onValueChange = { insightWordTrigger = it },
                        valueRange = 100f..1000f,
                        steps = 8,
                    )
                }
                SettingsToggle(
                    title = "Account documents",
                    subtitle = "Use your default account knowledge store.",
                    checked = documentResearchEnabled,
                    onCheckedChange = { documentResearchEnabled = it },
                )
                SettingsToggle(
                    title = "Live web research",
                    subtitle = "Use current cited sources when the discussion needs them.",
                    checked = webResearchEnabled,
                    onCheckedChange = { webResearchEnabled = it },
                )
            }
            SettingsToggle(
                title = "Post-meeting summary",
                subtitle = "Create a styled summary after the recording stops.",
                checked = summariesEnabled,
                onCheckedChange = { summariesEnabled = it },
            )
            // The toInt and coerceIn pass keeps the saved trigger within 100 to 1000 even if the
            // stored starting value lay outside the slider range. When selectedStyleId matches no
            // loaded style, the id, name and prompt all fall back to the current settings
            // together, so the three never mix sources.
            Button(
                onClick = {
                    val style = state.availableStyles.firstOrNull { it.id == selectedStyleId }
                    onUpdateSettings(
                        state.settings.copy(
                            defaultLanguage = LanguageOptions.sanitize(localLanguage),
                            meetingInsightsEnabled = insightsEnabled,
                            meetingInsightWordTrigger = insightWordTrigger.toInt().coerceIn(100, 1000),
                            meetingDocumentResearchEnabled = documentResearchEnabled,
                            meetingWebResearchEnabled = webResearchEnabled,
                            meetingSummariesEnabled = summariesEnabled,
                            summaryStyleId = style?.id ?: state.settings.summaryStyleId,
                            summaryStyleName = style?.name ?: state.settings.summaryStyleName,
                            summaryStylePrompt = style?.prompt ?: state.settings.summaryStylePrompt,
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Save assistant settings")
            }
        }

        AccountGroup("Voice Keyboard beta") {
            Text("Use SolvoZo as a microphone keyboard in ordinary text fields.")
            Text(
                "Voice Keyboard uses your phone's speech service. The SolvoZo on-device model applies to Meeting and Quick note recordings.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // This opens the system input-method settings screen, where the user can enable the
            // keyboard.
            OutlinedButton(
                onClick = {
                    context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Outlined.Keyboard, contentDescription = null)
                Text("Enable keyboard", modifier = Modifier.padding(start = 8.dp))
            }
            // This shows the system keyboard picker. If the InputMethodManager service is not
            // available, the safe call makes the tap do nothing.
            OutlinedButton(
                onClick = {
                    context.getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Outlined.Keyboard, contentDescription = null)
                Text("Choose SolvoZo keyboard", modifier = Modifier.padding(start = 8.dp))
            }
        }

        // The first four actions only pass a web address to onOpenWebUrl, and the host decides how
        // to open it.
        AccountGroup("Data and account") {
            AccountAction(
                icon = { Icon(Icons.Outlined.PrivacyTip, contentDescription = null) },
                label = "Privacy policy",
                onClick = { onOpenWebUrl("https://www.vendor.example/privacy") },
            )
            AccountAction(
                icon = { Icon(Icons.Outlined.Policy, contentDescription = null) },
                label = "Terms of service",
                onClick = { onOpenWebUrl("https://www.vendor.example/terms") },
            )
            AccountAction(
                icon = { Icon(Icons.AutoMirrored.Outlined.HelpOutline, contentDescription = null) },
                label = "Help and support",
                onClick = { onOpenWebUrl("https://www.vendor.example/contact") },
            )
            AccountAction(
                icon = { Icon(Icons.Outlined.PersonRemove, contentDescription = null) },
                label = "Account deletion information",
                onClick = { onOpenWebUrl("https://www.vendor.example/account-deletion") },
            )
            // This button only opens the confirmation dialog. It is disabled while deletion is
            // running or while state reports the app as busy.
            OutlinedButton(
                onClick = { showDeleteAccountDialog = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.accountDeletionInProgress && !state.isBusy,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
                border = BorderStroke(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.error,
                ),
            ) {
                Text("Delete account")
            }
        }

        AccountGroup("About and licences") {
            Text(
                "SolvoZo for Android uses open-source components for optional on-device speech.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each pair links a file name under assets/licenses to its button label. Selecting one
            // sets activeLicenseAsset, which opens the licence dialog above.
            listOf(
                "LOCAL_STT_NOTICE.txt" to "On-device speech notices",
                "SHERPA_ONNX_APACHE_2.0.txt" to "sherpa-onnx · Apache-2.0",
                "ONNX_RUNTIME_MIT.txt" to "ONNX Runtime · MIT",
                "NEMOTRON_OPENMDW_1.1.txt" to "Nemotron · OpenMDW-1.1",
                "Figtree-OFL.txt" to "Figtree · SIL Open Font License",
            ).forEach { (asset, label) ->
                OutlinedButton(
                    onClick = { activeLicenseAsset = asset },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(label)
                }
            }
        }
    }
}

/**
 * This wraps a titled group in a rounded surface card. The content lambda runs in a ColumnScope,
 * so callers' children stack 14dp apart below the title.
 */
@Composable
private fun AccountGroup(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
}

/**
 * The icon sits top-aligned on the left, and the text column takes the remaining width through
 * weight. This lets long titles or subtitles wrap instead of pushing the icon aside.
 */
@Composable
private fun SettingsInfoRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        icon()
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * This is a stateless row: the switch shows checked and reports taps through onCheckedChange, and
 * the caller must store the new value for the switch to move.
 */
@Composable
private fun SettingsToggle(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * This is a full-width outlined button with a leading icon, a label and a trailing open-in-new
 * icon marking that the action leaves the screen.
 */
@Composable
private fun AccountAction(
    icon: @Composable () -> Unit,
    label: String,
    onClick: () -> Unit,
) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        icon()
        Text(label, modifier = Modifier.padding(start = 8.dp))
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
