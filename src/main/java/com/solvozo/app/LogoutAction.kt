/*
 * Logs the session out on the backend using its refresh token rather than an access token.
 */
package com.solvozo.app

internal class LogoutAction(
    private val manager: FieldSessionManager,
    private val baseUrl: String,
    private val session: UserSession,
) : suspend () -> Unit {
    override suspend fun invoke() {
        manager.backendClient.logout(baseUrl, session.refreshToken)
    }
}
