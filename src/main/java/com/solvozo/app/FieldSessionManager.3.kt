package com.solvozo.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

// This file holds one part of the FieldSessionManager class. It covers the Google
// sign-in code exchange: it reads the base URL from the current state, starts an
// authentication attempt, and runs the exchange in account work, reporting success
// or failure back to the session state.
//
// Members from other parts of the class that this part uses:
//   fun start(mode: RecordingMode, title: String, language: String, noteTargetId: String? = null)
//   private fun beginAuthenticationAttempt(message: String): AccountWorkToken
//   private fun completeAuthentication(transitionToken: AccountWorkToken, session: UserSession)
//   private fun updateAuthenticationFailure(transitionToken: AccountWorkToken, message: String)
//   private fun launchAccountWork(workToken: AccountWorkToken, block: suspend () -> Unit): Job
class FieldSessionManager(
    private val backendClient: BackendClient,
) {
    private val _state = MutableStateFlow(FieldUiState())

    private fun exchangeMobileCode(code: String, codeVerifier: String) {
        // The base URL is read once, before the work launches, so a settings change during the
        // exchange does not redirect this attempt.
        val baseUrl = _state.value.settings.baseUrl
        // Success and failure both report against this token.
        val transitionToken = beginAuthenticationAttempt("Completing Google sign-in...")
        launchAccountWork(transitionToken) {
            try {
                val session = backendClient.exchangeMobileCode(baseUrl, code, codeVerifier)
                completeAuthentication(transitionToken, session)
            } catch (error: CancellationException) {
                // Cancellation is rethrown before the Throwable catch so a cancelled exchange ends
                // the coroutine instead of being reported as a sign-in failure.
                throw error
            } catch (error: Throwable) {
                // Falls back to a fixed message when the error carries none.
                updateAuthenticationFailure(transitionToken, error.message ?: "Google sign-in failed")
            }
        }
    }
}
