/*
 * Builds the privacy settings from three values the caller owns: the route, the model's download
 * state and the default language. The route row reuses ChoiceRow through
 * TranscriptionRouteSelector. The model block, LocalModelControls, is shared with the record
 * screen, which shows it only for the on-device route. Nothing here stores state: every action
 * goes back through a callback, and the display changes only once the caller passes new values.
 */
package com.solvozo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Account settings for where speech is transcribed, the on-device model and the default language.
 * A route choice is applied at once through onRouteSelected.
 */
@Composable
internal fun PrivacySettingsPanel(
    route: TranscriptionRoute,
    localModelState: LocalSttDownloadState,
    defaultLanguage: String,
    onRouteSelected: (TranscriptionRoute) -> Unit,
    onDefaultLanguageClick: () -> Unit,
    onRequestLocalModel: () -> Unit,
    onCancelLocalModel: () -> Unit,
    onDeleteLocalModel: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Always enabled here. The record screen locks the same selector while a session is busy.
        TranscriptionRouteSelector(route = route, enabled = true, onRouteSelected = onRouteSelected)
        // The explanation follows the route passed in, so it changes only after the caller applies
        // the new route.
        Text(
            when (route) {
                TranscriptionRoute.MANAGED_CLOUD ->
                    "Audio is streamed to SolvoZo Cloud for transcription. Transcripts are saved to your account."
                TranscriptionRoute.ON_DEVICE ->
                    "Speech is transcribed on this phone with the offline model. Transcripts are saved to your account."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Shown for both routes, so the model can be downloaded or deleted before ON_DEVICE is
        // chosen.
        LocalModelControls(
            downloadState = localModelState,
            onRequestLocalModel = onRequestLocalModel,
            onCancelLocalModel = onCancelLocalModel,
            onDeleteLocalModel = onDeleteLocalModel,
        )
        OutlinedButton(onClick = onDefaultLanguageClick, modifier = Modifier.fillMaxWidth()) {
            Text("Default language: ${LanguageOptions.labelFor(defaultLanguage)}")
        }
    }
}

/**
 * One choice per TranscriptionRoute, labelled with its display name.
 */
@Composable
internal fun TranscriptionRouteSelector(
    route: TranscriptionRoute,
    enabled: Boolean,
    onRouteSelected: (TranscriptionRoute) -> Unit,
) {
    ChoiceRow(TranscriptionRoute.entries, route, { it.displayName }, onRouteSelected, enabled)
}

/**
 * Status of the offline speech model with the one action that fits it: download (or resume),
 * cancel while queued or downloading, delete once installed.
 */
@Composable
internal fun LocalModelControls(
    downloadState: LocalSttDownloadState,
    onRequestLocalModel: () -> Unit,
    onCancelLocalModel: () -> Unit,
    onDeleteLocalModel: () -> Unit,
) {
    // Progress is 0 when totalBytes is not positive, which avoids dividing by zero, and it is
    // clamped to 0..1. For example, 30 of 120 bytes gives 0.25 and shows "25%".
    val progress = if (downloadState.totalBytes > 0) {
        (downloadState.downloadedBytes.toFloat() / downloadState.totalBytes).coerceIn(0f, 1f)
    } else {
        0f
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Offline model", fontWeight = FontWeight.SemiBold)
        Text(
            when (downloadState.status) {
                LocalSttDownloadStatus.NOT_INSTALLED -> "Not downloaded"
                LocalSttDownloadStatus.QUEUED -> "Waiting to download"
                // toInt truncates, so 0.999 shows "99%" until the status moves to READY.
                LocalSttDownloadStatus.DOWNLOADING -> "Downloading · ${(progress * 100).toInt()}%"
                LocalSttDownloadStatus.READY -> "Ready on this phone"
                // A failure shows its own message when one is set and falls back to the generic
                // line otherwise.
                LocalSttDownloadStatus.FAILED -> downloadState.message ?: "Download failed"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each status gets exactly one action. FAILED reuses the download button, with
        // DownloadButtonLabel choosing its text from the whole state.
        when (downloadState.status) {
            LocalSttDownloadStatus.NOT_INSTALLED,
            LocalSttDownloadStatus.FAILED,
            -> Button(onClick = onRequestLocalModel, modifier = Modifier.fillMaxWidth()) {
                DownloadButtonLabel(downloadState)
            }

            LocalSttDownloadStatus.QUEUED,
            LocalSttDownloadStatus.DOWNLOADING,
            -> {
                // QUEUED shares this bar with DOWNLOADING. A queued download shows whatever
                // fraction its byte counts give, which is 0 while totalBytes is not yet positive.
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                OutlinedButton(onClick = onCancelLocalModel, modifier = Modifier.fillMaxWidth()) {
                    Text("Cancel download")
                }
            }

            LocalSttDownloadStatus.READY ->
                OutlinedButton(onClick = onDeleteLocalModel, modifier = Modifier.fillMaxWidth()) {
                    Text("Delete offline model")
                }
        }
    }
}
