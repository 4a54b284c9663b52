/*
 * Title, message and button text for a recovered draft prompt.
 */
package com.solvozo.app

internal data class RecordingRecoveryPresentation(
    val title: String,
    val message: String,
    val confirmLabel: String,
    val requiresModal: Boolean,
)
