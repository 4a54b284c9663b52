/*
 * URL-encodes query values and path segments, turns ISO-8601 instants into epoch milliseconds, and
 * reads JSON tag arrays into sets.
 */
package com.solvozo.app

import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal fun encodeQueryValue(value: String): String {
  return URLEncoder.encode(value, Charsets.UTF_8.name())
}

internal fun encodePathSegment(value: String): String {
  // Form encoding writes a space as '+', but a path needs %20; a literal plus is already encoded
  // as %2B.
  return URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}

internal fun parseInstantMs(value: String): Long {
  // Unparsable input falls back to the current time instead of throwing.
  return runCatching { Instant.parse(value).toEpochMilli() }
    .getOrDefault(System.currentTimeMillis())
}

internal fun isMobileTranscription(item: JSONObject): Boolean {
  val tags = item.optJSONArray("tags").toStringSet()
  val audioUrl = item.optString("audioUrl")
  return tags.contains("android") || audioUrl.startsWith("android://")
}

internal fun JSONArray?.toStringSet(): Set<String> {
  if (this == null) {
    return emptySet()
  }

  val out = mutableSetOf<String>()
  for (i in 0 until length()) {
    val value = optString(i)
    // Blank entries are dropped and duplicates collapse.
    if (value.isNotBlank()) {
      out.add(value)
    }
  }
  return out
}
