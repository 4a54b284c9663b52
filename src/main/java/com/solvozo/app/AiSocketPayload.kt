/*
 * Wraps the request map and copies each entry into a JSONObject for emitting over the socket.
 */
package com.solvozo.app

import org.json.JSONObject

data class AiSocketPayload(
    val provider: String,
    val values: Map<String, Any>,
) {
    fun toJsonObject(): JSONObject {
        return JSONObject().also { json ->
            values.forEach { (key, value) ->
                json.put(key, value)
            }
        }
    }
}
