/*
 * Cleans a reference list. Titles are trimmed and capped, kinds other than document or web are
 * dropped, web URLs survive only as http or https with a host, and duplicates are removed.
 */
package com.solvozo.app

import java.net.URI
import java.util.Locale

object AssistantReferencePolicy {
    fun safeWebUrl(value: String?): String? {
        val trimmed = value?.trim()?.take(2_048) ?: return null
        if (trimmed.isBlank()) return null
        val parsed = runCatching { URI(trimmed) }.getOrNull() ?: return null
        val scheme = parsed.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return null
        // An opaque URI such as "https:foo" parses but has no host, so it is rejected here.
        if (parsed.host.isNullOrBlank()) return null
        return trimmed
    }

    fun normalize(references: List<AssistantReference>): List<AssistantReference> {
        // Web entries dedupe by URL and documents by title. A web entry whose URL was rejected
        // falls back to its title, and at most ten entries are kept.
        return references
            .mapNotNull { reference ->
                val title = reference.title.trim().take(240)
                val kind = reference.kind.trim()
                if (title.isBlank() || kind !in setOf("document", "web")) {
                    null
                } else {
                    AssistantReference(
                        title = title,
                        url = if (kind == "web") safeWebUrl(reference.url) else null,
                        kind = kind
                    )
                }
            }
            .distinctBy { "${it.kind}:${it.url ?: it.title}" }
            .take(10)
    }
}
