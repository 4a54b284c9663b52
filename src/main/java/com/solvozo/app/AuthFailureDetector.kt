/*
 * Flags an error message as unauthorized by a case-insensitive keyword, or by 401 standing apart
 * from other digits.
 */
package com.solvozo.app

import java.util.Locale

object AuthFailureDetector {
    fun isUnauthorized(message: String): Boolean {
        val normalized = message.trim().lowercase(Locale.ROOT)
        return normalized.contains("unauthorized") ||
            normalized.contains("invalid token") ||
            normalized.contains(Regex("(^|\\D)401(\\D|$)"))
    }
}
