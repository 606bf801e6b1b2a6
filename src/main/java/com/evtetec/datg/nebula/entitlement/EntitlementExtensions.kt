/*
 * Builds the pre-auth channels header value from a brand list and attaches it to a Rocket request
 * only when a value results.
 */
package com.evtetec.datg.nebula.entitlement

import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.rocket.Rocket

internal fun Rocket.preAuthHeaders(key: String, list: List<Brand>?) = apply {
    toBrandLegacyString(list)?.let {
        header(key, it)
    }
}

/**
 * Null or empty lists give null; otherwise legacy ids are sorted, then de-duplicated and joined,
 * so ids b, a, b become "a,b".
 */
internal fun toBrandLegacyString(list: List<Brand>?) = list
        ?.takeIf { it.isNotEmpty() }
        ?.map { it.legacyId }
        ?.sorted()
        ?.distinct()
        ?.joinToString(",")
