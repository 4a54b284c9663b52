package com.solvozo.app

import org.json.JSONObject

internal suspend fun BackendClient.logoutBody(
        refreshToken: String,
        baseUrl: String,
    ) {
        // No access token is sent; the refresh token in the body is the only credential.
        val body = JSONObject().put("refreshToken", refreshToken)
        // Short connect and read timeouts so logout does not hold up the UI.
        requestJson(baseUrl, "/auth/logout", "POST", null, body, 2_000, 2_000)
    }
