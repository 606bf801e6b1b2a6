/*
 * Builds one request through chained calls and runs it as an RxJava Single. Static factories
 * create a Rocket holding a fresh Request, and the body and header calls change that Request.
 * create() merges headers and executes the request through the chosen client or the shared default
 * client. Global headers, cookies, cache and timeouts live in companion state shared by every
 * Rocket. The cookie, cache and timeout calls reach only defaultClient, never a client set with
 * withClient.
 */
package com.evtetec.datg.rocket

import android.os.Build
import java.io.File
import io.reactivex.Single

/**
 * Instances come only from the companion factories, which set request before any chained call can
 * reach it.
 */
class Rocket private constructor() {

    /**
     * Null means create() falls back to defaultClient.
     */
    private var client: RocketClient? = null

    internal lateinit var request: Request

    fun body(contents: String, bodyType: RequestBody.Type = RequestBody.Type.STRING): Rocket {
        request.body = RequestBody(contents, bodyType)
        return this
    }

    /**
     * A repeated key replaces the earlier value, and these request headers override global and
     * client headers in create().
     */
    fun header(key: String, value: String): Rocket {
        request.headers.put(key, value)
        return this
    }

    fun headers(headers: Map<String, String>): Rocket {
        request.headers.putAll(headers)
        return this
    }

    fun withClient(client: RocketClient): Rocket {
        this.client = client
        return this
    }

    /**
     * The work runs on each subscription, on the subscribing thread. A status outside 200..299
     * becomes a RocketException that keeps the response. Anything thrown, such as an IOException
     * from execute, becomes a RocketRequestFailedException. Nothing is emitted after the
     * subscriber is disposed.
     */
    fun create(): Single<Response> {
        return Single.create { subscriber ->
            try {
                // Global headers first, then the client's, then the request's own
                val headers = mutableMapOf<String, String>().apply {
                    putAll(defaultHeaders)
                    putAll((client ?: defaultClient).defaultHeaders)
                    putAll(request.headers)
                }

                // Replaces the request's own headers with the merged map. A second subscription
                // therefore layers the previously merged values on top again.
                request.headers = headers

                val response = client?.execute(request) ?: defaultClient.execute(request)

                if (!subscriber.isDisposed) {
                    response.run {
                        // For example, 204 goes to onSuccess, while 301 or 404 goes to onError.
                        if (code !in 200..299) {
                            subscriber.onError(RocketException(request, response))
                        } else {
                            subscriber.onSuccess(this)
                        }
                    }
                }
            } catch (e: Exception) {
                if (!subscriber.isDisposed) subscriber.onError(RocketRequestFailedException(request, e))
            }
        }
    }

    companion object {

        /**
         * Used by every Rocket without its own client and read at create() time. Replacing it also
         * affects Rockets that were already built.
         */
        internal var defaultClient: RocketClient = DefaultRocketClient()

        /**
         * Applied first in create(), so client headers and per-request headers with the same key
         * override these.
         */
        private val defaultHeaders: MutableMap<String, String> = mutableMapOf()

        @JvmStatic
        private fun build(type: HttpType, url: String) = Rocket().apply {
            this.request = Request(type, url)
        }

        fun addGlobalHeader(key: String, value: String) {
            defaultHeaders[key] = value
        }

        fun removeGlobalHeader(key: String) {
            defaultHeaders.remove(key)
        }

        @JvmStatic
        fun delete(url: String) = build(HttpType.DELETE, url)
        @JvmStatic
        fun get(url: String) = build(HttpType.GET, url)
        @JvmStatic
        fun head(url: String) = build(HttpType.HEAD, url)
        @JvmStatic
        fun post(url: String) = build(HttpType.POST, url)
        @JvmStatic
        fun put(url: String) = build(HttpType.PUT, url)

        /**
         * Goes to defaultClient only.
         */
        fun addCookie(domain: String, cookie: String) =
                defaultClient.addCookie(domain, cookie)

        @JvmOverloads
        fun addCookie(name: String,
                      value: String,
                      domain: String,
                      path: String? = null,
                      expires: Long? = null) {
            defaultClient.addCookie(name, value, domain, path, expires)
        }

        fun removeCookie(name: String, domain: String) {
            defaultClient.removeCookie(name, domain)
        }

        @JvmStatic
        fun createCache(dir: File, size: Long) =
                defaultClient.createCache(dir, size)

        /**
         * Returns the http-agent system property when it is set. Otherwise it builds a string
         * shaped like "Dalvik/<vm version> (Linux; U; Android <release>; <model> Build/<id>)".
         */
        @JvmStatic
        @JvmOverloads
        fun getDefaultUserAgent(appName: String = "Dalvik",
                                appVersion: String = System.getProperty("java.vm.version")): String {
            val defaultAgent = System.getProperty("http-agent", null)
            if (defaultAgent != null) {
                return defaultAgent
            }

            val sb = StringBuilder(64)
            sb.append("$appName/")
            sb.append(appVersion)
            sb.append(" (Linux; U; Android ")

            // A missing or empty release string falls back to "1.0".
            val version = Build.VERSION.RELEASE ?: "1.0"
            sb.append(if (version.isNotEmpty()) version else "1.0")

            // The model is added only when the codename is "REL"; otherwise the release is
            // followed directly by the build part.
            if ("REL" == Build.VERSION.CODENAME) {
                val model = Build.MODEL
                if (model.isNotEmpty()) {
                    sb.append("; ")
                    sb.append(model)
                }
            }

            val id = Build.ID
            // With no build id, the string closes right after the release or model.
            if (id != null && id.isNotEmpty()) {
                sb.append(" Build/")
                sb.append(id)
            }
            sb.append(')')
            return sb.toString()
        }

        @JvmStatic
        fun setTimeouts(connectTimeout: Long, readTimeout: Long, writeTimeout: Long) =
                defaultClient.setTimeouts(connectTimeout, readTimeout, writeTimeout)

        /**
         * Takes effect for later create() calls. Headers, cookies, cache and timeouts set on the
         * previous client are not copied over.
         */
        @JvmStatic
        fun defaultClient(client: RocketClient) {
            defaultClient = client
        }
    }
}
