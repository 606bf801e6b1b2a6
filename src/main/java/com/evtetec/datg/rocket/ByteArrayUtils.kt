package com.evtetec.datg.rocket

import org.json.JSONArray
import org.json.JSONObject

/**
 * Decodes response bodies: UTF-8 text, and JSON parsed from it.
 */
object ByteArrayUtils {

    fun decodeString(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

    /**
     * A null body gives null; a body that is not a JSON object throws JSONException.
     */
    fun decodeJsonObject(bytes: ByteArray?): JSONObject? = bytes?.let { JSONObject(decodeString(it)) }

    fun decodeJsonArray(bytes: ByteArray): JSONArray = JSONArray(decodeString(bytes))
}
