package com.solvozo.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FieldSessionManager internal constructor(
    private val backendClient: BackendClient,
    private val accountWorkCoordinator: AccountWorkCoordinator = AccountWorkCoordinator(),
) {
    /**
     * The stored setup draft is applied over defaults built from the backend's transcription
     * preferences; both drafts are read synchronously during construction.
     */
    private val _state = MutableStateFlow(
        FieldUiState(
            settingsDraft = SetupDraftStore.applyTo(
                FieldSettingsDraft.defaults(transcriptionPreferences = backendClient.transcriptionPreferences()),
                backendClient.loadSetupDraft(),
            ),
            settingsAcknowledgedDraft = backendClient.loadSettingsDraft(),
        ),
    )
    val state: StateFlow<FieldUiState> = _state.asStateFlow()

    fun setNotePinned(note: MobileNote, isPinned: Boolean) {
        updateNoteState(note.id, "Updating note...") { accessToken, state ->
            backendClient.setNotePinned(
                baseUrl = state.settings.baseUrl,
                accessToken = accessToken,
                noteId = note.id,
                isPinned = isPinned,
            )
        }
    }

    fun loadNote(note: MobileNote) {
        updateNoteState(note.id, "Loading note...") { accessToken, state ->
            backendClient.getNote(
                baseUrl = state.settings.baseUrl,
                accessToken = accessToken,
                noteId = note.id,
            )
        }
    }

    /**
     * Unlike updateNoteState, this sets no busy flag; a failure only changes the status message.
     */
    fun exportNote(note: MobileNote, onReady: (String) -> Unit) {
        val state = _state.value
        val workToken = accountWorkCoordinator.currentToken()

        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { accessToken ->
                    backendClient.exportNote(
                        baseUrl = state.settings.baseUrl,
                        accessToken = accessToken,
                        noteId = note.id,
                    )
                }
            }.onSuccess { export ->
                if (isAccountCurrent(workToken)) {
                    // Skipped when the account changed during the export, so the callback never
                    // gets a note fetched for a previous account.
                    onReady(export)
                }
            }.onFailure { error ->
                updateAccountState(workToken) { currentState ->
                    currentState.copy(statusMessage = "Could not prepare note for sharing: ${error.message}")
                }
            }
        }
    }

    fun renameNote(note: MobileNote, title: String) {
        // A blank title is ignored silently, with no request and no status message.
        if (title.isBlank()) {
            return
        }
        updateNoteState(note.id, "Renaming note...") { accessToken, state ->
            backendClient.updateNote(
                baseUrl = state.settings.baseUrl,
                accessToken = accessToken,
                noteId = note.id,
                title = title,
            )
        }
    }

    fun regenerateNoteSummary(note: MobileNote) {
        updateNoteState(note.id, "Updating note summary...") { accessToken, state ->
            backendClient.regenerateNoteSummary(
                baseUrl = state.settings.baseUrl,
                accessToken = accessToken,
                noteId = note.id,
            )
        }
    }

    fun archiveNote(note: MobileNote) {
        val state = _state.value
        val workToken = accountWorkCoordinator.currentToken()

        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { accessToken ->
                    backendClient.archiveNote(
                        baseUrl = state.settings.baseUrl,
                        accessToken = accessToken,
                        noteId = note.id,
                    )
                }
            }.onSuccess {
                // The note is dropped from the local list only while the account is unchanged; the
                // list is not reloaded from the backend.
                if (isAccountCurrent(workToken)) {
                    updateAccountState(workToken) { currentState ->
                        currentState.copy(
                            statusMessage = "Note archived",
                            notes = currentState.notes.filterNot { it.id == note.id },
                        )
                    }
                }
            }.onFailure { error ->
                updateAccountState(workToken) { currentState ->
                    currentState.copy(statusMessage = "Could not archive note: ${error.message}")
                }
            }
        }
    }

    // Shows [message] while [request] runs, then swaps the returned note into the list.
    private fun updateNoteState(
        noteId: String,
        message: String,
        request: suspend (accessToken: String, state: FieldUiState) -> MobileNote,
    ) {
        // Snapshot taken at call time: the request uses this baseUrl even if settings change
        // before it runs.
        val state = _state.value
        // Read once, before the busy state is set, so the status change, the request and its
        // result all use the same token.
        val workToken = accountWorkCoordinator.currentToken()

        updateAccountState(workToken) { currentState ->
            currentState.copy(statusMessage = message, isBusy = true)
        }
        // On success the note with this id is replaced and the list is re-sorted pinned first,
        // then by newest updatedAt, so pinning an old note moves it above newer unpinned ones. If
        // the note has left the list meanwhile, map adds nothing back.
        launchAccountWork(workToken) {
            runCatching {
                authenticatedAccountRequest(workToken) { accessToken ->
                    request(accessToken, state)
                }
            }.onSuccess { updated ->
                updateAccountState(workToken) { currentState ->
                    currentState.copy(
                        statusMessage = "Note updated",
                        notes = currentState.notes
                            .map { if (it.id == noteId) updated else it }
                            .sortedWith(
                                compareByDescending<MobileNote> { it.isPinned }
                                    .thenByDescending { it.updatedAt },
                            ),
                        isBusy = false,
                    )
                }
            }.onFailure { error ->
                updateAccountState(workToken) { currentState ->
                    currentState.copy(statusMessage = "Could not update note: ${error.message}", isBusy = false)
                }
            }
        }
    }

    companion object
}
