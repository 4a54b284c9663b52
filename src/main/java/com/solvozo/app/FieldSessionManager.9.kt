package com.solvozo.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class FieldSessionManager {
    private val _state = MutableStateFlow(FieldUiState())
    val state: StateFlow<FieldUiState> = _state
    private val sessionCoordinator = AuthSessionCoordinator()
    private val accountWorkCoordinator = AccountWorkCoordinator()
    fun regenerateSummary(item: MobileHistoryItem, instructions: String, onSaved: (MobileHistoryItem) -> Unit = {}) {
        val state = _state.value
        val session = state.userSession ?: return
        // Only one regeneration may run at a time. A second request while
        // regeneratingSummaryRecordId is set, or one for an item with a blank id, is dropped
        // silently.
        if (item.id.isBlank() || state.regeneratingSummaryRecordId != null) return
        val content = HistoryDetailParser.parse(item)
        // A blank transcript is rejected before any network work starts.
        if (content.transcript.isBlank()) {
            _state.update { it.copy(syncMessage = "This record has no transcript to summarize") }
            return
        }
        // The token is captured before launch. Results are applied and callbacks run only while
        // isAccountCurrent(workToken) still holds.
        val workToken = accountWorkCoordinator.currentToken()
        updateAccountState(workToken) { it.copy(regeneratingSummaryRecordId = item.id, syncMessage = "Regenerating summary...") }
        launchAccountWork(workToken) {
            runCatching {
                // The trimmed instructions go in through aiPlatformNotificationOptOut on a copy of
                // the settings, so the stored settings stay unchanged. All values come from the
                // snapshot taken when the call was made.
                val aiClient = AiTransformClient(state.settings.baseUrl, sessionCoordinator, state.settings.copy(aiPlatformNotificationOptOut = instructions.trim()).aiRequestSettings, session.userId)
                val summary = aiClient.generateMeetingSummary(content.transcript)
                // The server is updated before the local copy is built, so a failed request leaves
                // recentRecords untouched.
                authenticatedAccountRequest(workToken) { token -> SolvoZoApi.updateHistoryItemAi(baseUrl = state.settings.baseUrl, userToken = token, itemId = item.id, summary = summary, transcriptionPreview = item.transcriptionPreview) }

                buildString {
                    append("Summary:\n")
                    append(summary.trim())
                    if (content.assistant.isNotBlank()) {
                        append("\n\nAssistant insights:\n")
                        append(content.assistant)
                    }
                }.let { summaryPreview ->
                    // The preview also carries the transcript; the conclusion holds only the summary text.
                    item.copy(userConclusion = summaryPreview, transcriptionPreview = summaryPreview + "\n\nTranscript:\n" + content.transcript)
                }
            }.onSuccess { saved ->
                if (isAccountCurrent(workToken)) {
                    // Records are matched by id. If the saved id is not in recentRecords, the list
                    // stays the same.
                    updateAccountState(
                        workToken
                    ) { current ->
                        current.copy(regeneratingSummaryRecordId = null, syncMessage = "Summary regenerated",
                            recentRecords = current.recentRecords.map { if (it.id == saved.id) saved else it }
                        )
                    }
                    onSaved(saved)
                }
            }
                .onFailure {
                    // Both success and failure clear regeneratingSummaryRecordId so a new request
                    // is accepted.
                    if (isAccountCurrent(workToken)) {
                        updateAccountState(workToken
                        ) { current -> current.copy(regeneratingSummaryRecordId = null, syncMessage = "Could not regenerate summary: ${it.message}") }
                    }
                }
        }
    }
    fun updateRecordMetadata(item: MobileHistoryItem, title: String, category: String, onSaved: (MobileHistoryItem) -> Unit = {}) {
        val state = _state.value
        val session = state.userSession
        // A missing session marks the status as ERROR here, while regenerateSummary returns
        // silently.
        if (session == null) {
            _state.update { it.copy(sessionStatus = SessionStatus.ERROR, syncMessage = "Session expired") }
            return
        }
        if (item.id.isBlank()) {
            _state.update { it.copy(syncMessage = "This saved item cannot be edited yet") }
            return
        }
        val workToken = accountWorkCoordinator.currentToken()
        launchAccountWork(workToken) {
            runCatching {
                updateAccountState(workToken) { it.copy(syncMessage = "Saving record details...") }
                authenticatedAccountRequest(workToken) { token -> SolvoZoApi.updateHistoryItemMetadata(baseUrl = state.settings.baseUrl, userToken = token, itemId = item.id, modelName = title, category = category) }
            }.onSuccess { saved ->
                if (isAccountCurrent(workToken)) {
                    updateAccountState(
                        workToken
                    ) { current ->
                        current.copy(syncMessage = "Record details saved",
                            recentRecords = current.recentRecords.map { if (it.id == saved.id) saved else it }
                        )
                    }
                    onSaved(saved)
                }
            }
                .onFailure {
                    if (isAccountCurrent(workToken)) {
                        updateAccountState(workToken
                        ) { current -> current.copy(syncMessage = "Could not save record details: ${it.message}") }
                    }
                }
        }
    }
    fun analyzeNow() {
        requestAssistantInsight(isAutomatic = false)
    }

    companion object
}
