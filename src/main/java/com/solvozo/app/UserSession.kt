/*
 * Holds a signed-in user's id and email with the access and refresh tokens.
 */
package com.solvozo.app

data class UserSession(
    val userId: String,
    val email: String,
    val accessToken: String,
    val refreshToken: String,
)
