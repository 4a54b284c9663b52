/*
 * Lets at most one caller begin finalization between resets, and only while the status permits it.
 */
package com.solvozo.app

import java.util.concurrent.atomic.AtomicBoolean

class RecordingFinalizationGate {
    private val claimed = AtomicBoolean(false)

    fun reset() {
        claimed.set(false)
    }

    /**
     * The status is checked first, so a refused status leaves the flag unclaimed.
     */
    fun tryClaim(status: SessionStatus): Boolean =
        RecordingStopPolicy.canBeginFinalization(status) && claimed.compareAndSet(false, true)
}
