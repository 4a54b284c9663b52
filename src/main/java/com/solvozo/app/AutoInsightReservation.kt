package com.solvozo.app

/**
 * Result of reserving an automatic Insight slot.
 */
enum class AutoInsightReservation {
    RESERVED,
    IN_FLIGHT,
    COOLDOWN,
    EXHAUSTED,
}
