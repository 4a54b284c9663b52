package com.solvozo.app

/**
 * A small shell layout signal derived from the window width in dp; it only chooses how native
 * containers present content.
 */
internal enum class AppWindowMode {
    COMPACT,
    MEDIUM,
    EXPANDED;

    companion object {
        /**
         * Lower bounds are inclusive: 599 is COMPACT, 600 is MEDIUM, and 840 is EXPANDED.
         */
        fun fromWidthDp(widthDp: Int): AppWindowMode = when {
            widthDp < 600 -> COMPACT
            widthDp < 840 -> MEDIUM
            else -> EXPANDED
        }
    }
}
