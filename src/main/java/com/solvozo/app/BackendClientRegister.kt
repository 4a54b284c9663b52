/*
 * Registers an account using the trimmed email and the untrimmed password, with no bearer token,
 * and parses the reply into a session.
 */
package com.solvozo.app

import org.json.JSONObject

internal suspend fun BackendClient.registerRequest(email: String, password: String, baseUrl: String): UserSession {
  val body = JSONObject()
    .put("email", email.trim())
    .put("password", password)

  val json = requestJson(
    baseUrl = baseUrl,
    path = "/auth/register",
    method = "POST",
    bearerToken = null,
    body = body,
  )

  return parseAuthResponse(json)
}
