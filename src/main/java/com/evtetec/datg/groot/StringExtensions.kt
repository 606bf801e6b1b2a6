/*
 * Removes every "{" and "}" from the string, so "{ab}" becomes "ab".
 */
package com.evtetec.datg.groot

internal fun String.formatSwId(): String {
    return replace("[{}]".toRegex(), "")
}
