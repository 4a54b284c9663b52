package com.solvozo.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array is a no-op. Elements that are not objects are skipped without error.
 */
private fun JSONArray?.forEachObject(block: (JSONObject) -> Unit) {
    val array = this ?: return
    for (index in 0 until array.length()) {
        array.optJSONObject(index)?.let(block)
    }
}
