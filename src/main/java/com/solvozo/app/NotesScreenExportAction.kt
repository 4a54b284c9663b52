/*
 * Binds one note to the export callback and passes the caller's result handler along with it.
 */
package com.solvozo.app

internal class NotesScreenExportAction(
    private val onExport: (MobileNote, (String) -> Unit) -> Unit,
    private val note: MobileNote
) : Function1<(String) -> Unit, Unit> {
    override operator fun invoke(onResult: (String) -> Unit) {
        onExport(note, onResult)
    }
}
