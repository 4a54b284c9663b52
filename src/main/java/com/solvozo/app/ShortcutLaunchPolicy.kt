/*
 * Maps a launch action string to an AppLaunchAction. Null or unknown actions give null.
 */
package com.solvozo.app

object ShortcutLaunchPolicy {
    fun fromAction(action: String?): AppLaunchAction? = when (action) {
        SolvoZoActions.NEW_VOICE_NOTE -> AppLaunchAction.NEW_VOICE_NOTE
        SolvoZoActions.NEW_TEXT_NOTE -> AppLaunchAction.NEW_TEXT_NOTE
        else -> null
    }
}
