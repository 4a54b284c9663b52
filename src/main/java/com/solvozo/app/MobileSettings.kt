/*
 * Holds the mobile app's user settings, each with a default. It also derives an AiRequestSettings
 * value that carries the provider and model and merges the summary style prompt with the user's
 * custom prompt.
 */
package com.solvozo.app

data class MobileSettings(
    val baseUrl: String = "https://backend.example",
    val defaultLanguage: String = "en",
    val themePreference: AppThemePreference = AppThemePreference.SYSTEM,
    val transcriptionRoute: TranscriptionRoute = TranscriptionRoute.MANAGED_CLOUD,
    val aiProvider: String = "",
    val aiModel: String = "",
    val customPrompt: String = "",
    val meetingInsightsEnabled: Boolean = false,
    val meetingInsightWordTrigger: Int = 300,
    val meetingDocumentResearchEnabled: Boolean = false,
    val meetingWebResearchEnabled: Boolean = false,
    val meetingSummariesEnabled: Boolean = true,
    val summaryStyleId: String = "",
    val summaryStyleName: String = "Meeting Summary",
    val summaryStylePrompt: String = "",
) {
    // The selected style contributes its prompt, and an optional custom
    // prompt is appended after it.
    val aiRequestSettings: AiRequestSettings
        get() {
            // For example, with a blank style prompt and the custom prompt "Be brief", the result
            // is just "Be brief".
            val combinedPrompt = buildString {
                append(summaryStylePrompt.trim())
                if (customPrompt.isNotBlank()) {
                    // isNotEmpty is called on the StringBuilder, so the heading is added only when
                    // the style prompt left text before it.
                    if (isNotEmpty()) append("\n\nAdditional instructions from the user:\n")
                    append(customPrompt.trim())
                }
            }
            // The custom prompt slot carries the merged text, not the raw customPrompt field.
            return AiRequestSettings(
                provider = aiProvider,
                model = aiModel,
                customPrompt = combinedPrompt,
            )
        }
}
