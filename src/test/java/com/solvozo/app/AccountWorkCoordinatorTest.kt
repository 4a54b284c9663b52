/*
 * Checks AccountWorkCoordinator's generation tokens. transitionTo retires every earlier token and
 * cancels Jobs tracked under them, and a Job tracked under a retired token is cancelled at once.
 * bindAuthenticatedUser attaches a user only to the current signed-out generation, and only once.
 */
package com.solvozo.app

import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountWorkCoordinatorTest {
    @Test
    fun aTransitionRetiresEarlierTokensAndCancelsTheirWork() {
        val coordinator = AccountWorkCoordinator("u1")
        val token = coordinator.currentToken()
        val running = Job()
        coordinator.track(token, running)

        // transitionTo(null) starts a signed-out generation and returns its token.
        val signedOut = coordinator.transitionTo(null)

        assertFalse(coordinator.isCurrent(token))
        assertTrue(running.isCancelled)
        // Work started under the retired token is cancelled at once instead of being tracked.
        val late = Job()
        coordinator.track(token, late)
        assertTrue(late.isCancelled)
        assertTrue(coordinator.isCurrent(signedOut))
    }

    @Test
    fun onlyTheCurrentSignedOutGenerationBindsASignedInUser() {
        val coordinator = AccountWorkCoordinator(null)
        val firstAttempt = coordinator.transitionTo(null)
        val secondAttempt = coordinator.transitionTo(null)

        // firstAttempt was superseded by secondAttempt, so binding into it gives null.
        assertNull(coordinator.bindAuthenticatedUser(firstAttempt, "u1"))
        val bound = coordinator.bindAuthenticatedUser(secondAttempt, "u2")
        // The bound token keeps the signed-out generation number and adds the user id.
        assertEquals(AccountWorkToken(secondAttempt.generation, "u2"), bound)
        // The generation holds a user now, so no second sign-in binds into it.
        assertNull(coordinator.bindAuthenticatedUser(secondAttempt, "u3"))
        // Once bound, the signed-out token is no longer current.
        assertFalse(coordinator.isCurrent(secondAttempt))
    }
}
