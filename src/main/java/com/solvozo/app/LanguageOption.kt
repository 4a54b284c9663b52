/*
 * Pairs a language code with the label shown for it.
 */
package com.solvozo.app

data class LanguageOption(
    val code: String,
    val label: String
)
