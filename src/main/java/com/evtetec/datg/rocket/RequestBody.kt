/*
 * Body text plus a type that selects its Content-Type header.
 */
package com.evtetec.datg.rocket

data class RequestBody(var contents: String, val bodyType: Type = Type.STRING) {

    enum class Type {
        STRING,
        JSON,
        XML,
        URL_ENCODED
    }
}
