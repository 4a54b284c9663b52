/*
 * Creates one auth store and one backend client and hands both to the session manager.
 */
package com.solvozo.app

import android.app.Application

class AppContainer(application: Application) {
    val authStore = SecureAuthStore(application)
    internal val backendClient = BackendClient()
    val sessionManager = FieldSessionManager(
        application,
        authStore,
        backendClient,
    )
}
