package com.solvozo.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class FieldSessionManager(
    private val authStore: SecureAuthStore,
    private val backendClient: BackendClient,
    private val localRecordingOutbox: LocalRecordingOutbox,
    private val accountWorkCoordinator: AccountWorkCoordinator,
) {
    private val _state = MutableStateFlow(
        FieldUiState(
            settings = authStore.loadSettings(),
        ),
    )
    val state: StateFlow<FieldUiState> = _state

    fun requestAccountDeletion() {
        val snapshot = _state.value
        // Blocks a second deletion request, or one made while other work is busy.
        if (snapshot.accountDeletionInProgress || snapshot.isBusy) return
        val session = snapshot.userSession ?: return
        val workToken = accountWorkCoordinator.currentToken()
        // A stale token means another account transition has started, so nothing is scheduled.
        if (!isAccountCurrent(workToken)) return
        updateAccountState(workToken) {
            it.copy(
                accountDeletionInProgress = true,
                statusMessage = "Scheduling account deletion...",
            )
        }
        launchAccountWork(workToken) {
            runCatching {
                // The draft counts as deferred when any recording summary lacks replay recovery;
                // this uses the snapshot taken before launch, not live state.
                authenticatedAccountRequest(workToken) { token ->
                    backendClient.requestAccountDeletion(
                        baseUrl = snapshot.settings.baseUrl,
                        idToken = token,
                        recordingDraftDeferred = snapshot.recordingSummaries.any { !it.replayRecoveryAvailable },
                    )
                }
            }.onSuccess { message ->
                if (!isAccountCurrent(workToken)) return@launchAccountWork
                // Clearing the token before any cleanup makes in-flight work from this account
                // fail its isAccountCurrent check and drop its result.
                accountWorkCoordinator.transitionTo(token = null)
                stopActiveSession()
                authStore.clearRecordingDraftForUser(session.userId)
                // A failed removal of encrypted recordings is caught so the session is still
                // cleared, and the user is told to clear app data instead.
                val encryptedRecordingCleanupFailed = runCatching {
                    localRecordingOutbox.removeForUser(session.userId)
                }.isFailure
                authStore.clearSession()
                val cleanSettings = authStore.loadSettings()
                // The whole state is replaced rather than copied, so no field from the deleted
                // account survives; settings are reloaded after clearSession.
                _state.value = FieldUiState(
                    baseUrl = cleanSettings.baseUrl,
                    settings = cleanSettings,
                    statusMessage = if (encryptedRecordingCleanupFailed) {
                        "Account scheduled for deletion, but encrypted local recordings could not be removed. Clear SolvoZo app data from Android settings."
                    } else {
                        message.ifBlank { "Account scheduled for deletion. You have 30 days to recover it by signing in." }
                    },
                )
            }.onFailure { error ->
                if (!isAccountCurrent(workToken)) return@launchAccountWork
                // Reached only while the same token is current, so a failure from a superseded
                // account never resets the newer state.
                updateAccountState(workToken) {
                    it.copy(
                        accountDeletionInProgress = false,
                        statusMessage = "Account deletion failed: ${error.message}",
                    )
                }
            }
        }
    }

    fun login(email: String, password: String) {
        val baseUrl = _state.value.settings.baseUrl
        val transitionToken = beginAuthenticationAttempt("Signing in...")
        launchAccountWork(transitionToken) {
            try {
                val session = backendClient.login(baseUrl, email, password)
                completeAuthentication(transitionToken, session)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a cancelled sign-in is not shown as a login failure.
                throw cancelled
            } catch (error: Throwable) {
                updateAuthenticationFailure(transitionToken, error.message ?: "Login failed")
            }
        }
    }

    fun register(email: String, password: String) {
        val baseUrl = _state.value.settings.baseUrl
        val transitionToken = beginAuthenticationAttempt("Creating account...")
        launchAccountWork(transitionToken) {
            try {
                val session = backendClient.register(baseUrl, email, password)
                completeAuthentication(transitionToken, session)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                updateAuthenticationFailure(transitionToken, error.message ?: "Sign up failed")
            }
        }
    }

    fun forgotPassword(email: String) {
        val baseUrl = _state.value.settings.baseUrl
        val transitionToken = beginAuthenticationAttempt("Sending reset email...")
        launchAccountWork(transitionToken) {
            try {
                val message = backendClient.forgotPassword(baseUrl, email)
                // A reset result from a superseded attempt is dropped.
                if (accountWorkCoordinator.isCurrent(transitionToken)) {
                    _state.update {
                        it.copy(
                            status = SessionStatus.IDLE,
                            statusMessage = message.ifBlank { "Password reset email sent" },
                        )
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                updateAuthenticationFailure(transitionToken, error.message ?: "Password reset failed")
            }
        }
    }

    fun beginGoogleOAuth(): String? {
        return runCatching {
            val request = MobileAuthRoutes.googleOAuthRequest(_state.value.settings.baseUrl)
            authStore.savePendingOAuth(request.pending)
            request.url
        }.getOrElse { error ->
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    statusMessage = error.message ?: "Could not start Google sign-in",
                )
            }
            null
        }
    }

    fun handleMobileOAuthCallback(callbackUrl: String) {
        val pending = authStore.loadPendingOAuth()
        if (pending == null) {
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    statusMessage = "Google sign-in expired. Please try again.",
                )
            }
            return
        }
        // The pending request is only read here, so a callback whose state does not verify leaves
        // it in place.
        val callback = MobileAuthRoutes.validateCallback(callbackUrl, pending.state)
        if (callback == null) {
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    statusMessage = "Google sign-in response could not be verified",
                )
            }
            return
        }
        // The pending request is consumed only once, so a replayed callback finds nothing.
        val verifiedPending = authStore.consumePendingOAuth(pending.state)
        if (verifiedPending == null) {
            _state.update {
                it.copy(
                    status = SessionStatus.ERROR,
                    statusMessage = "Google sign-in expired. Please try again.",
                )
            }
            return
        }
        exchangeMobileCode(callback.code, verifiedPending.codeVerifier)
    }

    companion object
}
