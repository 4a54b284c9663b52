package com.solvozo.app

/**
 * The authorization code of a validated OAuth redirect, to exchange for a session.
 */
internal data class MobileOAuthCallback(
    val code: String,
)
