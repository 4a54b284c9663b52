/*
 * Immutable snapshot of a generation and expected user, compared by value.
 */
package com.solvozo.app

data class AccountWorkToken(
    val generation: Long,
    val expectedUserId: String?,
)
