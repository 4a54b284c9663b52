/*
 * Binds one note to the rename callback and forwards the new name together with that note.
 */
package com.solvozo.app

internal class NotesScreenRenameAction(
    private val onRename: (MobileNote, String) -> Unit,
    private val note: MobileNote
) : Function1<String, Unit> {
    override operator fun invoke(name: String) {
        onRename(note, name)
    }
}
