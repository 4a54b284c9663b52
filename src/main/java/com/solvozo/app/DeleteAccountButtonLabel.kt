package com.solvozo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the delete-account text button; the label follows the deletion state.
internal fun DeleteAccountButtonLabel(state: FieldUiState): @Composable RowScope.() -> Unit = {
    Text(if (state.accountDeletionInProgress) "Scheduling..." else "Delete account")
}
