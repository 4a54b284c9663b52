/*
 * Steps one AssistantAutoInsightBudget (2 attempts, 1,000 ms apart) through each refusal reason,
 * then reset.
 */
package com.solvozo.app

import org.junit.Assert.assertEquals
import org.junit.Test

class AssistantAutoInsightBudgetTest {
    @Test
    fun inFlightThenCooldownThenExhaustedInThatOrder() {
        val budget = AssistantAutoInsightBudget(maxAttempts = 2, minIntervalMs = 1_000)
        assertEquals(AutoInsightReservation.RESERVED, budget.tryReserve(0))
        // In flight is checked first: 5,000 ms is past the cooldown, yet the call is refused as
        // IN_FLIGHT.
        assertEquals(AutoInsightReservation.IN_FLIGHT, budget.tryReserve(5_000, isInsightInFlight = true))
        // 999 ms is within 1,000 ms of the reservation at 0.
        assertEquals(AutoInsightReservation.COOLDOWN, budget.tryReserve(999))
        // A refused call does not restart the cooldown.
        assertEquals(AutoInsightReservation.RESERVED, budget.tryReserve(1_000))
        // A third reservation would go past maxAttempts of 2, even long after the cooldown.
        assertEquals(AutoInsightReservation.EXHAUSTED, budget.tryReserve(10_000))
        budget.reset()
        // reset clears the attempt count, so 10,000 reserves again.
        assertEquals(AutoInsightReservation.RESERVED, budget.tryReserve(10_000))
    }
}
