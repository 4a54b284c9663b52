/*
 * Trades the session's refresh token for a new access and refresh token pair in an unauthenticated
 * call, keeping every other session field.
 */
package com.solvozo.app

import org.json.JSONObject

internal suspend fun BackendClient.refreshSessionRequest(session: UserSession, baseUrl: String): UserSession {
  val body = JSONObject().put("refreshToken", session.refreshToken)
  val json = requestJson(
    baseUrl = baseUrl,
    path = "/auth/refresh",
    method = "POST",
    bearerToken = null,
    body = body,
  )

  val access = json.getString("accessToken")
  val refresh = json.getString("refreshToken")

  return session.copy(accessToken = access, refreshToken = refresh)
}
