/*
 * A meeting intelligence outcome: the singleton NoInsight, or an Intervention wrapping one
 * AssistantInsight.
 */
package com.solvozo.app

internal sealed interface MeetingIntelligenceResult {
    object NoInsight : MeetingIntelligenceResult
    data class Intervention(val insight: AssistantInsight) : MeetingIntelligenceResult
}
