/*
 * Trades a one-time mobile code and its code verifier for a UserSession, passing null as the
 * token.
 */
package com.solvozo.app

import org.json.JSONObject

internal suspend fun BackendClient.exchangeMobileCodeRequest(
        code: String,
        codeVerifier: String,
        baseUrl: String,
    ): UserSession {
        val body =
            JSONObject()
                .put("code", code)
                .put("codeVerifier", codeVerifier)
        return parseAuthResponse(
            requestJson(baseUrl, "/auth/v2/mobile/exchange", "POST", null, body)
        )
    }
