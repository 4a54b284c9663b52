/*
 * Tests AuthSessionCoordinator.authenticatedRequest with an in-memory stored session. The refresh
 * lambda numbers each new token by the refresh count, and onSessionChanged collects every saved
 * session. JUnit builds a new instance for each test, so every test starts with old-access and
 * zero refreshes. A 401 triggers one refresh and one retry; a second 401, any other status, or
 * another account's request is not retried.
 */
package com.solvozo.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AuthSessionCoordinatorTest {
    private var stored: UserSession? = UserSession("u1", "a@b.test", "old-access", "old-refresh")
    private var refreshes = 0
    private val changed = mutableListOf<UserSession>()
    private val coordinator = AuthSessionCoordinator(
        loadSession = { stored },
        saveSession = { stored = it },
        refreshSession = { current ->
            refreshes += 1
            current.copy(accessToken = "new-access-$refreshes", refreshToken = "new-refresh-$refreshes")
        },
        onSessionChanged = { changed += it },
    )

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        val seen = mutableListOf<String>()
        val result = coordinator.authenticatedRequest("u1") { token ->
            seen += token
            // Only the original token is rejected, so the retry with new-access-1 succeeds.
            if (token == "old-access") throw BackendRequestException(401, "expired")
            "ok with $token"
        }

        assertEquals("ok with new-access-1", result)
        // Exactly two calls: the rejected first call and one retry.
        assertEquals(listOf("old-access", "new-access-1"), seen)
        assertEquals("new-access-1", stored?.accessToken)
        // The refreshed session is reported once, and it is the one now stored.
        assertEquals(listOf(stored), changed)
    }

    @Test
    fun aSecondRejectionOrAnotherStatusIsNotRetried() {
        val unauthorized = assertThrows(BackendRequestException::class.java) {
            // Every call throws 401: one refresh runs, the retry's 401 is thrown, and no second
            // refresh follows.
            runBlocking { coordinator.authenticatedRequest("u1") { throw BackendRequestException(401, "still expired") } }
        }
        assertEquals(401, unauthorized.statusCode)
        assertEquals(1, refreshes)

        assertThrows(BackendRequestException::class.java) {
            runBlocking { coordinator.authenticatedRequest("u1") { throw BackendRequestException(500, "down") } }
        }
        // A 500 is not an auth failure, so the count stays at 1 from the earlier call.
        assertEquals(1, refreshes)
    }

    @Test
    fun aRequestForAnotherAccountIsRefused() {
        assertThrows(SessionChangedException::class.java) {
            // The stored session belongs to u1, so a request for u2 is refused before the block
            // runs and no refresh happens.
            runBlocking { coordinator.authenticatedRequest("u2") { "never sent" } }
        }
        assertEquals(0, refreshes)
    }
}
