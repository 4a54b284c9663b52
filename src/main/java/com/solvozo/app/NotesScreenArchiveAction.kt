/*
 * Binds one note to the archive callback; invoking it archives that note.
 */
package com.solvozo.app

internal class NotesScreenArchiveAction(
    private val onArchive: (MobileNote) -> Unit,
    private val note: MobileNote
) : Function0<Unit> {
    override operator fun invoke() {
        onArchive(note)
    }
}
