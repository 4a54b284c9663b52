/*
 * Sends a new title and category for a mobile history item to the backend and returns the updated
 * item. The category is sent as a 'category:' tag alongside the item's other tags.
 */
package com.solvozo.app

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BackendClient.updateMobileTranscriptionMetadataRequest(
  title: String,
  category: String,
  baseUrl: String,
  item: MobileHistoryItem,
  token: String,
): MobileHistoryItem {
  val safeTitle = title.trim().ifBlank {
    if (item.kind == MobileRecordKind.MEETING) "Meeting" else "Note"
  }
  val safeCategory = category.trim()
  // Existing category tags are replaced by the new category, if any.
  val tags = buildSet {
    addAll(item.tags.filterNot { it.startsWith("category:", ignoreCase = true) })
    if (safeCategory.isNotBlank()) {
      add("category:$safeCategory")
    }
  }

  val body = JSONObject()
    .put("title", safeTitle)
    .put("tags", JSONArray(tags.toList()))

  val json = requestJson(
    baseUrl = baseUrl,
    path = "/transcriptions/${item.id}/mobile-update",
    method = "POST",
    bearerToken = token,
    body = body,
  )

  // If the response does not parse into an item, a local copy holding the sent values is returned
  // instead.
  return parseMobileHistoryItem(json) ?: item.copy(title = safeTitle, category = safeCategory, tags = tags)
}
