/*
 * Binds one note to the voice callback and calls it with that note when invoked.
 */
package com.solvozo.app

internal class NotesScreenVoiceAction(
    private val onStartVoice: (MobileNote) -> Unit,
    private val note: MobileNote
) : Function0<Unit> {
    override operator fun invoke() {
        onStartVoice(note)
    }
}
