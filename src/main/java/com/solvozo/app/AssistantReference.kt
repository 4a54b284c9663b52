/*
 * Source cited by an insight, such as a document or a web link.
 */
package com.solvozo.app

data class AssistantReference(
    val title: String,
    val url: String? = null,
    val kind: String
)
