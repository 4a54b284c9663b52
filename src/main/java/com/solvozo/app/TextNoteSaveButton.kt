/*
 * Builds the text-note save button. On click, onSave receives the id held in targetIdState, a
 * title and the current body text, and SaveButtonLabel shows the matching label and spinner.
 */
package com.solvozo.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun TextNoteSaveButton(state: TextNoteSaveButton) {
    // An existing target keeps its own title; otherwise the typed title is used.
    val onClick = remember(state.onSave, state.targetIdState, state.target, state.titleState, state.body) {
        { state.onSave(state.targetIdState.value, state.target?.title ?: state.titleState.value, state.body.value) }
    }
    // Enabled only with a non-blank body, either a target or a non-blank typed title, and no save
    // running; for example, body "hi" with no target and title "  " stays disabled.
    val canSave = state.body.value.isNotBlank() &&
        (state.target != null || state.titleState.value.isNotBlank()) && !state.isSaving
    TextButton(
        onClick = onClick,
        enabled = canSave,
    ) {
        SaveButtonLabel(SaveButtonLabel(state.target, state.isSaving))
    }
}

internal data class TextNoteSaveButton(
    val target: MobileNote?,
    val targetIdState: MutableState<String?>,
    val titleState: MutableState<String>,
    val body: MutableState<String>,
    val isSaving: Boolean,
    val onSave: (String?, String, String) -> Unit,
)
