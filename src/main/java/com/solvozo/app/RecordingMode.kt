package com.solvozo.app

/** User-selected behaviour used for one recording session. */
enum class RecordingMode(
    val tag: String,
    val displayName: String,
) {
    /**
     * Each mode carries its own tag and display name. DICTATION displays as "Voice Typing".
     */
    MEETING("android_meeting", "Meeting"),
    QUICK_NOTE("android_quick_note", "Quick Note"),
    DICTATION("android_dictation", "Voice Typing"),
}
