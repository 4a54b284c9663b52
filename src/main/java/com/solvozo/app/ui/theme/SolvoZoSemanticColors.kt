package com.solvozo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * All six roles are required; SolvoZoTheme supplies separate light and dark sets.
 */
data class SolvoZoSemanticColors(
    val live: Color,
    val liveContent: Color,
    val trustSoft: Color,
    val attention: Color,
    val success: Color,
    val border: Color,
)
