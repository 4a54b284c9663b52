/*
 * Where a note entry came from: text, voice or import.
 */
package com.solvozo.app

enum class MobileNoteEntrySource {
    TEXT,
    VOICE,
    IMPORT,
}
