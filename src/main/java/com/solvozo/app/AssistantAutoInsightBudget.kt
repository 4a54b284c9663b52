/*
 * Rate-limits automatic insight requests under one lock. A reservation is refused while an insight
 * is in flight, once attempts reach the cap, or during the cooldown, and only a granted
 * reservation counts.
 */
package com.solvozo.app

internal class AssistantAutoInsightBudget(
    private val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
    private val minIntervalMs: Long = DEFAULT_MIN_INTERVAL_MS
) {
    private val lock = Any()
    private var attempts = 0
    private var lastAttemptAtMs: Long? = null

    init {
        require(maxAttempts > 0) { "maxAttempts must be positive" }
        require(minIntervalMs >= 0) { "minIntervalMs cannot be negative" }
    }

    fun tryReserve(nowMs: Long, isInsightInFlight: Boolean = false): AutoInsightReservation = synchronized(lock) {
        when {
            isInsightInFlight -> AutoInsightReservation.IN_FLIGHT
            attempts >= maxAttempts -> AutoInsightReservation.EXHAUSTED
            // With the defaults, a last grant at 50_000 and now at 100_000 gives 50_000 < 75_000,
            // so COOLDOWN; before any grant, the null skips this check.
            lastAttemptAtMs?.let { nowMs - it }?.let { it < minIntervalMs } == true -> AutoInsightReservation.COOLDOWN
            else -> {
                attempts += 1
                lastAttemptAtMs = nowMs
                AutoInsightReservation.RESERVED
            }
        }
    }

    fun reset(): Unit = synchronized(lock) {
        attempts = 0
        lastAttemptAtMs = null
    }

    companion object {
        const val DEFAULT_MAX_ATTEMPTS = 6
        const val DEFAULT_MIN_INTERVAL_MS = 75_000L
    }
}
