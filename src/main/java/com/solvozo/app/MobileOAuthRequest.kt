/*
 * Pairs an OAuth URL with the pending mobile OAuth state.
 */
package com.solvozo.app

internal data class MobileOAuthRequest(
    val url: String,
    val pending: PendingMobileOAuth,
)
