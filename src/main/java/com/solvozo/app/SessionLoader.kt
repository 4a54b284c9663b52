/*
 * Wraps SecureAuthStore.loadSession as a plain function that returns the stored session or null.
 */
package com.solvozo.app

internal class SessionLoader(private val store: SecureAuthStore) : () -> UserSession? {

        override fun invoke(): UserSession? = store.loadSession()
    }
