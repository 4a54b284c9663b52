package com.solvozo.app

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates access to the stored user session and token refreshes.
 *
 * Refreshes are serialized so that an overlapping 401 does not make two refresh
 * requests race and overwrite a newer session with an older one (or with a dead token).
 */
class AuthSessionCoordinator(
    private val loadSession: () -> UserSession?,
    private val saveSession: (UserSession) -> Unit,
    private val refreshSession: suspend (UserSession) -> UserSession,
    private val onSessionChanged: (UserSession) -> Unit = {},
) {
    // Kotlin's Mutex is not reentrant, so a refreshSession that calls back into
    // refreshAfterRejection would suspend forever.
    private val refreshMutex = Mutex()

    fun currentSession(): UserSession = loadSession() ?: throw MissingSessionException()

    suspend fun refreshAfterRejection(
        rejectedAccessToken: String,
        expectedUserId: String,
    ): UserSession {
        refreshMutex.withLock {
            // A mismatch here means the active session identity has changed.
            val current = currentSession()
            if (current.userId != expectedUserId) {
                throw SessionChangedException()
            }
            // Another overlapping request already refreshed this exact stale token.
            if (current.accessToken != rejectedAccessToken) return current
            val refreshed = refreshSession(current)
            require(refreshed.accessToken.isNotBlank()) { "Token refresh returned an empty access token" }
            require(refreshed.refreshToken.isNotBlank()) { "Token refresh returned an empty refresh token" }
            // The stored session must still be the one that was refreshed.
            val afterRefresh = loadSession() ?: throw MissingSessionException()
            // refreshSession suspends, so the stored session can be replaced meanwhile; saving
            // then would overwrite the newer one.
            if (afterRefresh.userId != current.userId ||
                afterRefresh.accessToken != current.accessToken ||
                afterRefresh.refreshToken != current.refreshToken
            ) {
                throw SessionChangedException()
            }
            // Save before notifying so listeners that call loadSession see the refreshed session.
            saveSession(refreshed)
            onSessionChanged(refreshed)
            return refreshed
        }
    }

    suspend fun <T> authenticatedRequest(
        expectedUserId: String? = null,
        request: suspend (accessToken: String) -> T,
    ): T {
        val current = currentSession()
        if (expectedUserId != null && current.userId != expectedUserId) {
            throw SessionChangedException()
        }
        return try {
            request(current.accessToken)
        } catch (error: BackendRequestException) {
            // Only a 401 triggers a refresh; other statuses propagate unchanged.
            if (error.statusCode != HTTP_UNAUTHORIZED) throw error
            // Passing the rejected token lets a caller queued behind a refresh of the same token
            // reuse that result. The retry happens once, so a second 401 propagates.
            val refreshed = refreshAfterRejection(current.accessToken, current.userId)
            if (expectedUserId != null && refreshed.userId != expectedUserId) {
                throw SessionChangedException()
            }
            // If the refresh serialized behind a logout/login, never replay the
            // old operation under the replacement account.
            request(refreshed.accessToken)
        }
    }

    private companion object {
        const val HTTP_UNAUTHORIZED = 401
    }
}
