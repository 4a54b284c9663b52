/*
 * Three launch actions: the default, a new voice note, or a new text note.
 */
package com.solvozo.app

enum class AppLaunchAction {
    DEFAULT,
    NEW_VOICE_NOTE,
    NEW_TEXT_NOTE,
}
