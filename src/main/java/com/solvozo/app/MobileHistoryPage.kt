/*
 * Holds one batch of history items plus a nullable cursor string.
 */
package com.solvozo.app

data class MobileHistoryPage(
    val items: List<MobileHistoryItem>,
    val nextCursor: String?,
)
