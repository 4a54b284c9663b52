/*
 * Turns a failed summary-style refresh into a user-facing message. The connection-or-DNS wording
 * is chosen when an UnknownHostException appears within the first eight links of the error's cause
 * chain, and a generic retry wording is used otherwise. Both wordings say the saved style remains
 * available.
 */
package com.solvozo.app

import java.net.UnknownHostException

object MobileNetworkRecovery {

    fun stylesLoadMessage(error: Throwable): String = if (
        hasCause<UnknownHostException>(error)
    ) {
        "SolvoZo could not be reached to refresh summary styles. " +
            "Your saved style is still available; check your connection or DNS, then retry."
    } else {
        "Could not refresh summary styles. Your saved style is still available; retry when your connection is ready."
    }

    // Walks the cause chain, at most MAX_CAUSE_DEPTH levels deep.
    private inline fun <reified T : Throwable> hasCause(throwable: Throwable?): Boolean {
        var current = throwable
        repeat(MAX_CAUSE_DEPTH) {
            if (current is T) return true
            // A null cause ends the walk early with false.
            current = current?.cause ?: return false
        }
        return false
    }

    private const val MAX_CAUSE_DEPTH = 8
}
