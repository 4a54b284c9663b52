/*
 * Asks for a password-reset email for the trimmed address, returning the server's message or a
 * fixed confirmation.
 */
package com.solvozo.app

import org.json.JSONObject

internal suspend fun BackendClient.forgotPasswordRequest(
        email: String,
        baseUrl: String,
    ): String {
        val body = JSONObject().put("email", email.trim())
        return requestJson(baseUrl, "/auth/forgot-password", "POST", null, body)
            .optString("message", "Password reset email sent")
    }
