/*
 * Provides two single-choice dialogs that share one row layout, PickerChoice. Each dialog works
 * out which row to mark and lists every option. On a tap it first reports the choice and then
 * calls onDismiss, so the caller has the new value before it hides the dialog. Neither dialog
 * keeps state: the caller owns both the visibility flag and the selection.
 */
package com.solvozo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Lists LanguageOptions; picking one reports its code and closes the dialog.
 */
@Composable
internal fun LanguagePickerDialog(
    selectedLanguage: String,
    onLanguageSelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The stored value goes through sanitize before the comparison, so the mark follows the
    // sanitized code rather than the raw string.
    val selectedCode = LanguageOptions.sanitize(selectedLanguage)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Language") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                LanguageOptions.all.forEach { option ->
                    PickerChoice(label = option.label, selected = option.code == selectedCode) {
                        // Reporting comes before closing in both dialogs. A caller that clears its
                        // visibility flag in onDismiss has already stored the choice by then.
                        onLanguageSelected(option.code)
                        onDismiss()
                    }
                }
            }
        },
    )
}

/**
 * Lists the summary styles. The marked one is the style SummaryStyleSelection resolves for the
 * selected id; picking one reports it and closes the dialog.
 */
@Composable
internal fun SummaryStylePickerDialog(
    styles: List<MobileStyle>,
    selectedStyleId: String,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onStyleSelected: (MobileStyle) -> Unit,
    onDismiss: () -> Unit,
) {
    // A throwaway MobileSettings carrying only the id lets the same resolver that SummaryStyleRow
    // uses decide the mark. When resolve returns null, no row is marked.
    val selected = SummaryStyleSelection.resolve(MobileSettings(summaryStyleId = selectedStyleId), styles)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Summary style") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The loading, error and empty messages are independent, so loading and an error
                // can show together. Any styles already in the list are still drawn below them.
                if (loading) Text("Loading styles…")
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    // Retry stays visible during a reload but is disabled, so repeated taps cannot
                    // start overlapping reloads from here.
                    TextButton(onClick = onRetry, enabled = !loading) { Text("Retry") }
                }
                // The empty note appears only when nothing is loading and there is no error. An
                // empty list after a failure therefore shows just the error and Retry.
                if (!loading && error == null && styles.isEmpty()) {
                    Text("No summary styles are available.")
                }
                styles.forEach { style ->
                    PickerChoice(label = style.name, selected = style.id == selected?.id) {
                        onStyleSelected(style)
                        onDismiss()
                    }
                }
            }
        },
    )
}

@Composable
private fun PickerChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick makes the RadioButton non-interactive, so the row's selectable handles
        // the tap as a single target.
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
