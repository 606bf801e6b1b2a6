/*
 * Defines the transport that runs a Request and returns a Response. Implementations also hold
 * cookies, cache, timeouts and a header map that Rocket.create() places between global and
 * per-request headers.
 */
package com.evtetec.datg.rocket

import java.io.File
import java.io.IOException

interface RocketClient {

    val defaultHeaders: MutableMap<String, String>

    @Throws(IOException::class)
    fun execute(request: Request): Response

    fun cancel(request: Request)

    fun addDefaultHeader(key: String, value: String) {
        defaultHeaders.put(key, value)
    }

    fun removeDefaultHeader(key: String) {
        defaultHeaders.remove(key)
    }

    fun addCookie(domain: String, cookie: String)

    fun addCookie(name: String,
                  value: String,
                  domain: String,
                  path: String? = null,
                  expires: Long? = null)

    fun removeCookie(name: String, domain: String): Boolean

    fun createCache(dir: File, size: Long)

    fun setTimeouts(connectTimeout: Long, readTimeout: Long, writeTimeout: Long)
}
