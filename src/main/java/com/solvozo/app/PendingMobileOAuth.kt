/*
 * Holds an OAuth state value together with its matching code verifier.
 */
package com.solvozo.app

data class PendingMobileOAuth(
    val state: String,
    val codeVerifier: String
)
