package com.solvozo.app

import org.json.JSONObject

internal suspend fun BackendClient.logoutRequest(
        refreshToken: String,
        baseUrl: String,
    ) {
        // No access token is sent; the refresh token in the body is the only credential.
        val body = JSONObject().put("refreshToken", refreshToken)
        // Short connect and read timeouts so logout does not hold up the UI.
        requestJson(baseUrl, "/auth/logout", "POST", null, body, BackendClient.LOGOUT_TIMEOUT_MS, BackendClient.LOGOUT_TIMEOUT_MS)
    }
