/*
 * Lists the kinds of record the mobile app works with.
 */
package com.solvozo.app

enum class MobileRecordKind {
    MEETING,
    VOICE_NOTE,
    TEXT_NOTE,
}
