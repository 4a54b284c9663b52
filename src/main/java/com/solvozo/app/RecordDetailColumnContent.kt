/*
 * Renders the scrolling detail column for one history record. It shows the transcript, summary or
 * assistant section chosen by the caller's selected-tab state. Typed summary instructions live in
 * the caller-owned state and feed both the save and the regenerate actions.
 */
package com.solvozo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reading selectedTab.value inside invoke makes this column recompose whenever the caller changes
 * the tab.
 */
internal class RecordDetailColumnContent(
    private val detail: HistoryDetailContent,
    private val summaryInstructions: MutableState<String>,
    private val onUpdateSettings: (MobileSettings) -> Unit,
    private val settings: MobileSettings,
    private val isRegeneratingSummary: Boolean,
    private val onRegenerateSummary: (MobileHistoryItem, String, (MobileHistoryItem) -> Unit) -> Unit,
    private val item: MobileHistoryItem,
    private val selectedTab: MutableState<DetailTab>
) {
    @Composable
    operator fun invoke() {
      Column(
          modifier = Modifier
              .fillMaxSize()
              .verticalScroll(rememberScrollState())
              .padding(HistoryDetailPanelPadding),
          verticalArrangement = Arrangement.spacedBy(14.dp)
      ) {
        when (selectedTab.value) {
        DetailTab.TRANSCRIPT -> DetailTranscript(detail.transcript)
        // Save stores the trimmed instructions as customPrompt on a settings copy. Regenerate
        // passes the untrimmed text and discards the returned item through an empty callback.
        DetailTab.SUMMARY -> DetailSummary(
            summary = detail.summary,
            instructions = summaryInstructions.value,
            onInstructionsChange = { summaryInstructions.value = it },
            onSave = {
                onUpdateSettings(settings.copy(customPrompt = summaryInstructions.value.trim()))
            },
            isRegenerating = isRegeneratingSummary,
            onRegenerate = { onRegenerateSummary(item, summaryInstructions.value) { } }
        )
        DetailTab.ASSISTANT -> DetailAssistant(detail.assistant)
      }
        }
    }
}
/**
 * Applied after verticalScroll, so this padding sits inside the scrolled content and moves with
 * it.
 */
private val HistoryDetailPanelPadding = 16.dp
