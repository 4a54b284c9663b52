/*
 * Binds one note to the pin callback and passes the requested pinned value along with it.
 */
package com.solvozo.app

internal class NotesScreenPinnedAction(
    private val onSetPinned: (MobileNote, Boolean) -> Unit,
    private val note: MobileNote
) : Function1<Boolean, Unit> {
    override operator fun invoke(pinned: Boolean) {
        onSetPinned(note, pinned)
    }
}
