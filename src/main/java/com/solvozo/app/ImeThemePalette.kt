/*
 * Defines named color roles, each a packed color int, with fixed light and dark sets built by the
 * companion factories. Most roles pair a fill with the content color drawn over it.
 */
package com.solvozo.app

import android.graphics.Color

/**
 * Private to this file, so only code in the same file can use it.
 */
private data class ImeThemePalette(
    val background: Int,
    val content: Int,
    val mutedContent: Int,
    val primary: Int,
    val primaryContent: Int,
    val control: Int,
    val controlContent: Int,
    val live: Int,
    val liveContent: Int,
    val border: Int
) {
    companion object {
        fun light(): ImeThemePalette {
            return ImeThemePalette(
                background = Color.rgb(247, 247, 242),
                content = Color.rgb(26, 26, 26),
                mutedContent = Color.rgb(91, 94, 88),
                primary = Color.rgb(3, 79, 70),
                primaryContent = Color.WHITE,
                control = Color.rgb(221, 237, 234),
                controlContent = Color.rgb(26, 26, 26),
                live = Color.rgb(255, 100, 108),
                liveContent = Color.rgb(26, 26, 26),
                border = Color.rgb(217, 220, 211)
            )
        }

        /**
         * The live color is the same as in the light palette. Only its content color changes, to
         * the dark background value.
         */
        fun dark(): ImeThemePalette {
            return ImeThemePalette(
                background = Color.rgb(16, 19, 17),
                content = Color.rgb(247, 247, 242),
                mutedContent = Color.rgb(188, 196, 187),
                primary = Color.rgb(120, 191, 182),
                primaryContent = Color.rgb(16, 19, 17),
                control = Color.rgb(36, 41, 36),
                controlContent = Color.rgb(247, 247, 242),
                live = Color.rgb(255, 100, 108),
                liveContent = Color.rgb(16, 19, 17),
                border = Color.rgb(56, 64, 57)
            )
        }
    }
}
