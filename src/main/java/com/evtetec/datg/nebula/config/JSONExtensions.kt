/*
 * Converts a nullable JSONArray into a Kotlin list, giving an empty list when the array is null.
 */
package com.evtetec.datg.nebula.config

import org.json.JSONArray

internal fun <T> JSONArray?.toList(transform: (Any) -> T): List<T> {
    this ?: return emptyList()
    return (0 until length()).map { transform.invoke(get(it)) }
}

internal fun JSONArray?.toStringList(): List<String> {
    return toList { it as String }
}
