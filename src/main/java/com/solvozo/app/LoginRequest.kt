/*
 * Signs in and parses the reply into a UserSession; only the email is trimmed, so the password is
 * sent exactly as typed.
 */
package com.solvozo.app

import org.json.JSONObject

internal suspend fun BackendClient.loginRequest(
        email: String,
        password: String,
        baseUrl: String,
    ): UserSession {
        val body =
            JSONObject()
                .put("email", email.trim())
                .put("password", password)
        return parseAuthResponse(requestJson(baseUrl, "/auth/login", "POST", null, body))
    }
