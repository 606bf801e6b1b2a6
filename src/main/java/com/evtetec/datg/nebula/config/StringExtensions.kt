/*
 * String helpers for building query strings and URLs, comparing versions and supplying a time zone
 * offset.
 */
package com.evtetec.datg.nebula.config

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun String?.appendBrandAndDevice(brandName: String?, device: String?): String? {
    // Appends only when both brand and device are present, otherwise returns the receiver; a null
    // receiver with both present yields "brand=x&device=y".
    return brandName?.let { brand ->
        device?.let {
            this?.let {
                "$this&brand=$brand&device=$device"
            } ?: "brand=$brand&device=$device"
        }
    } ?: this
}

fun String.appendParameter(key: String?, value: String?): String {
    return key?.let { key ->
        value?.let { value -> "$this&$key=$value" }
    } ?: this
}

fun String.isVersionCompatibleWith(target: String): Boolean {
    if (this == target) {
        return true
    }

    val sourceVersion = this.replace(".", "")
    val targetVersion = target.replace(".", "")

    // Compares the dot-stripped versions character by character
    (0..Math.max(sourceVersion.count(), targetVersion.count())).forEach { index ->
        if (sourceVersion.count() == index) {
            return false
        } else if (targetVersion.count() == index) {
            return true
        } else if (sourceVersion[index] < targetVersion[index]) {
            return false
        } else if (sourceVersion[index] > targetVersion[index]) {
            return true
        }
    }
    return true
}

fun String.urlMap(map: Map<String, String>): String {
    var url = this
    map.entries.forEach { url = url.replace(it.key, it.value) }
    return url
}

fun orDefaultOffset(offset: String?): String {
    // Without an offset, the current default zone offset is formatted in RFC 822 form, such as
    // "-0500".
    return offset ?: SimpleDateFormat("Z", Locale.US).format(Date())
}
