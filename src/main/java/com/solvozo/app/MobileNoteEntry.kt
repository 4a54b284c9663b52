/*
 * One note item: source, text, creation time, optional audio duration.
 */
package com.solvozo.app

data class MobileNoteEntry(
    val id: String,
    val source: MobileNoteEntrySource,
    val text: String,
    val createdAtMs: Long,
    val audioDuration: Int? = null
)
