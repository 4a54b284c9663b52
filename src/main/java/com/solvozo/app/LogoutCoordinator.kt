/*
 * Logs out by starting remote revocation, clearing local state, then awaiting the revocation for
 * up to timeoutMs; returns true only if it succeeded in time.
 */
package com.solvozo.app

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class LogoutCoordinator(
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) {
    suspend fun logout(
        revokeRemote: suspend () -> Unit,
        clearLocal: () -> Unit,
    ): Boolean = coroutineScope {
        // UNDISPATCHED starts revokeRemote before clearLocal runs, and any exception it throws
        // becomes false.
        val remoteRevocation = async(start = CoroutineStart.UNDISPATCHED) {
            runCatching { revokeRemote() }.isSuccess
        }

        clearLocal()

        // Gives up on the remote revocation once the timeout has passed.
        withTimeoutOrNull(timeoutMs) {
            remoteRevocation.await()
        } ?: run {
            // Cancelling lets coroutineScope return without waiting for the abandoned child.
            remoteRevocation.cancel()
            false
        }
    }

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 5_000L
    }
}
