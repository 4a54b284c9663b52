/*
 * Exposes the manager's local-session clearing as a plain no-argument callback.
 */
package com.solvozo.app

private class ClearLocalSessionCallback(private val manager: FieldSessionManager) : () -> Unit {
    override fun invoke() {
        manager.clearLocalSession()
    }
}
