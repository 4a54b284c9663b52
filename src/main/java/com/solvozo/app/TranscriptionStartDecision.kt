/*
 * Lists the results of TranscriptionRoutePolicy.evaluate, either Allowed or the step needed first:
 * sign in, download, wait, or repair.
 */
package com.solvozo.app

sealed interface TranscriptionStartDecision {
    data object Allowed : TranscriptionStartDecision
    data object SignInRequired : TranscriptionStartDecision
    data object ModelDownloadRequired : TranscriptionStartDecision
    data object ModelDownloadInProgress : TranscriptionStartDecision
    data object ModelRepairRequired : TranscriptionStartDecision
}
