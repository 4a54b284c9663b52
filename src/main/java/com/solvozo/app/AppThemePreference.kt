/*
 * Theme choice stored as a lowercase string, read back leniently and resolved to a dark or light
 * decision.
 */
package com.solvozo.app

enum class AppThemePreference(
    val storedValue: String,
    val displayName: String,
) {
    SYSTEM("system", "System default"),
    LIGHT("light", "Light"),
    DARK("dark", "Dark"),
    ;

    /**
     * Only SYSTEM defers to the device setting; LIGHT and DARK ignore it.
     */
    fun resolveDarkTheme(systemDarkTheme: Boolean): Boolean {
        return when (this) {
            SYSTEM -> systemDarkTheme
            LIGHT -> false
            DARK -> true
        }
    }

    companion object {
        /**
         * Trims and matches case-insensitively, so " Dark " gives DARK, while null, blank or
         * unknown values fall back to SYSTEM.
         */
        fun fromStored(value: String?): AppThemePreference {
            val normalized = value?.trim().orEmpty()
            return entries.firstOrNull { it.storedValue.equals(normalized, ignoreCase = true) } ?: SYSTEM
        }
    }
}
