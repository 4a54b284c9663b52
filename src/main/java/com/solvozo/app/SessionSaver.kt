/*
 * Wraps SecureAuthStore.saveSession as a plain function that stores the given session.
 */
package com.solvozo.app

internal class SessionSaver(private val store: SecureAuthStore) : (UserSession) -> Unit {

        override fun invoke(session: UserSession) = store.saveSession(session)
    }
