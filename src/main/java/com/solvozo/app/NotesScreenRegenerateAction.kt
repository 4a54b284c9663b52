/*
 * Binds one note to the summary-regeneration callback and calls it with that note when invoked.
 */
package com.solvozo.app

internal class NotesScreenRegenerateAction(
    private val onRegenerateSummary: (MobileNote) -> Unit,
    private val note: MobileNote
) : Function0<Unit> {
    override operator fun invoke() {
        onRegenerateSummary(note)
    }
}
