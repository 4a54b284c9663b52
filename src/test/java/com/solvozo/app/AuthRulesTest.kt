/*
 * Covers AuthSessionCoordinator.refreshAfterRejection, which reuses a newer stored session instead
 * of refreshing and refuses a refresh whose stored session changed meanwhile. It also covers which
 * error messages AuthFailureDetector treats as unauthorized.
 */
package com.solvozo.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthRulesTest {
    private val signedIn = UserSession("u1", "a@example.com", "access-1", "refresh-1")

    @Test
    fun aRefreshIsSkippedOrRefusedWhenTheStoredSessionMovedOn() = runBlocking {
        val newer = signedIn.copy(accessToken = "access-2", refreshToken = "refresh-2")
        var stored: UserSession? = newer
        var refreshes = 0
        // The refresh lambda counts its calls and returns its input, so refreshes shows whether a
        // refresh ran.
        val overlapping = AuthSessionCoordinator({ stored }, { stored = it }, { refreshes++; it })
        // An overlapping request already replaced the rejected token: its session is reused.
        assertEquals(newer, overlapping.refreshAfterRejection("access-1", "u1"))
        assertEquals(0, refreshes)

        // The stored session is replaced while the refresh runs: the newer one is kept.
        val other = UserSession("u2", "b@example.com", "access-b", "refresh-b")
        // This refresh swaps the stored session for user u2 mid-call, so the coordinator throws
        // SessionChangedException and must not overwrite it.
        val racing = AuthSessionCoordinator({ stored }, { stored = it }, { stored = other; it.copy(accessToken = "access-3") })
        val raced = runCatching { racing.refreshAfterRejection("access-2", "u1") }.exceptionOrNull()
        assertTrue(raced is SessionChangedException)
        assertEquals(other, stored)
    }

    @Test
    fun authFailureDetectorKnowsUnauthorizedMessagesAndOnlyAWhole401() {
        assertTrue(AuthFailureDetector.isUnauthorized("unauthorized: invalid or expired access token"))
        // Surrounding spaces and letter case are ignored.
        assertTrue(AuthFailureDetector.isUnauthorized("  Invalid token "))
        assertTrue(AuthFailureDetector.isUnauthorized("Backend request failed (401)"))
        assertTrue(AuthFailureDetector.isUnauthorized("401"))
        // 4010 and 1401 contain 401 only inside a longer number, so they are not matched.
        assertFalse(AuthFailureDetector.isUnauthorized("Backend request failed (4010)"))
        assertFalse(AuthFailureDetector.isUnauthorized("timed out after 1401 ms"))
        assertFalse(AuthFailureDetector.isUnauthorized("websocket error"))
    }
}
