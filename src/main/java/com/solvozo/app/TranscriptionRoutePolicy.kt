/*
 * Decides whether transcription may start on a route, based on sign-in state and, for on-device,
 * the local model's readiness.
 */
package com.solvozo.app

object TranscriptionRoutePolicy {
    fun evaluate(
        route: TranscriptionRoute,
        hasAuthenticatedSession: Boolean,
        localReadiness: LocalSttReadiness,
    ): TranscriptionStartDecision = when (route) {
        TranscriptionRoute.MANAGED_CLOUD ->
            if (hasAuthenticatedSession) TranscriptionStartDecision.Allowed
            else TranscriptionStartDecision.SignInRequired

        // Sign-in is checked first, so a user who is not signed in gets SignInRequired even with a
        // READY model.
        TranscriptionRoute.ON_DEVICE -> when {
            !hasAuthenticatedSession -> TranscriptionStartDecision.SignInRequired
            localReadiness == LocalSttReadiness.READY -> TranscriptionStartDecision.Allowed
            localReadiness == LocalSttReadiness.DOWNLOADING -> TranscriptionStartDecision.ModelDownloadInProgress
            // Any readiness value not matched above becomes ModelRepairRequired.
            localReadiness == LocalSttReadiness.NOT_INSTALLED -> TranscriptionStartDecision.ModelDownloadRequired
            else -> TranscriptionStartDecision.ModelRepairRequired
        }
    }

    /**
     * Returns false for every route.
     */
    fun mayFallbackWithoutConfirmation(route: TranscriptionRoute): Boolean = false
}
