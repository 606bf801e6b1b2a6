/*
 * Runs Request objects through an OkHttp client and turns the results into Response objects.
 * execute builds an OkHttp request tagged with the original Request, runs it synchronously on the
 * calling thread, and flattens the response headers into a lowercase map along with the elapsed
 * time. setTimeouts and createCache replace client with a copy rebuilt from the current one, so
 * earlier settings and the cookie jar carry over. The cookie methods reach the in-memory
 * DefaultCookeJar through the client, and cancel finds calls by the tag that execute sets. On API
 * 21 and lower, the builder also gets a custom socket factory and connection specs limited to TLS
 * 1.1 and 1.2.
 */
package com.evtetec.datg.rocket

import android.os.Build
import java.io.File
import java.security.KeyStore
import java.util.Arrays
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * [RocketClient] backed by OkHttp.
 */
class DefaultRocketClient : RocketClient {

    override val defaultHeaders = mutableMapOf<String, String>()

    /**
     * This is a var because setTimeouts and createCache swap in rebuilt clients, and each rebuild
     * starts from the current value.
     */
    internal var client = OkHttpClient.Builder()
        .cookieJar(DefaultCookeJar())
        .let { enableTls12OnPreLollipop(it) }
        .build()

    private fun enableTls12OnPreLollipop(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // The check includes level 21. On newer levels the builder is returned unchanged.
        if (Build.VERSION.SDK_INT <= 21) {
            try {
                val sslContext = SSLContext.getInstance("TLS")
                // Passing null managers makes the context use the platform's default key managers,
                // trust managers and random source.
                sslContext.init(null, null, null)
                // OkHttp takes the trust manager alongside the factory. An IllegalStateException
                // from systemDefaultTrustManager is swallowed by the catch below and leaves the
                // builder untouched.
                builder.sslSocketFactory(TlsSocketFactory(sslContext.socketFactory), systemDefaultTrustManager())
                val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_1, TlsVersion.TLS_1_2)
                    .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256
                    )
                    .build()
                // OkHttp tries these specs in order for TLS connections: the restricted spec
                // first, then COMPATIBLE_TLS. CLEARTEXT keeps plain http URLs allowed.
                builder.connectionSpecs(listOf(spec, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
            } catch (e: Exception) {
                // Keep the builder's default TLS configuration
            }
        }
        return builder
    }

    private fun systemDefaultTrustManager(): X509TrustManager {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the system's default trust store.
        trustManagerFactory.init(null as KeyStore?)
        val trustManagers = trustManagerFactory.trustManagers
        // Exactly one X509TrustManager is accepted. Any other shape throws with the array's
        // contents.
        if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
            throw IllegalStateException("Unexpected default trust managers: " + Arrays.toString(trustManagers))
        }
        return trustManagers[0] as X509TrustManager
    }

    /**
     * If the domain is not a parseable http(s) URL, or the cookie string does not parse against
     * it, nothing is added and no error is raised. Otherwise the parsed attributes go through the
     * jar's replace-by-name-and-domain logic.
     */
    override fun addCookie(domain: String, cookie: String) {
        // This throws UnsupportedOperationException when the client's jar is some other CookieJar.
        val cookieJar = client.cookieJar() as? DefaultCookeJar
            ?: throw UnsupportedOperationException("CookieJar is not an instance of DefaultCookieJar")
        val url = HttpUrl.parse(domain)
        url?.let {
            Cookie.parse(it, cookie)?.apply {
                cookieJar.addCookie(this.name(), this.value(), this.domain(), this.path(), this.expiresAt())
            }
        }
    }

    override fun addCookie(name: String, value: String, domain: String, path: String?, expiresAt: Long?) {
        val cookieJar = client.cookieJar() as? DefaultCookeJar
            ?: throw UnsupportedOperationException("CookieJar is not an instance of DefaultCookieJar")
        cookieJar.addCookie(name, value, domain, path, expiresAt)
    }

    override fun removeCookie(name: String, domain: String): Boolean {
        val cookieJar = client.cookieJar() as? DefaultCookeJar
            ?: throw UnsupportedOperationException("CookieJar is not an instance of DefaultCookieJar")
        // Returns true only if at least one cookie with exactly this name and domain was removed.
        return cookieJar.removeCookie(name, domain)
    }

    override fun setTimeouts(connectTimeout: Long, readTimeout: Long, writeTimeout: Long) {
        // All three values are in milliseconds. The rebuilt client keeps the existing cache and
        // cookie jar.
        client = client.newBuilder()
            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
            .build()
    }

    override fun createCache(dir: File, maxSize: Long) {
        // Any cache set earlier is replaced on the new client.
        client = client.newBuilder()
            .cache(okhttp3.Cache(dir, maxSize))
            .build()
    }

    override fun execute(request: Request): Response {

        // Tagging with the Request lets cancel match the call. Because Request is a data class, a
        // separate but equal Request also matches.
        val requestBuilder = okhttp3.Request.Builder()
            .url(request.url)
            .tag(request)
        when (request.type) {
            HttpType.GET -> {
                // No-op
            }
            HttpType.POST -> {
                // A missing body is sent as an empty string, and its media type is then null.
                val body = request.body?.contents ?: ""
                requestBuilder.post(okhttp3.RequestBody.create(parseMediaType(request.body?.bodyType), body))
            }
            HttpType.PUT -> {
                val body = request.body?.contents ?: ""
                requestBuilder.put(okhttp3.RequestBody.create(parseMediaType(request.body?.bodyType), body))
            }
            HttpType.DELETE -> {
                val body = request.body?.contents ?: ""
                requestBuilder.delete(okhttp3.RequestBody.create(parseMediaType(request.body?.bodyType), body))
            }
            HttpType.HEAD -> {
                // HEAD requests carry no body.
                requestBuilder.head()
            }
        }
        for ((key, value) in request.headers) {
            // header() replaces any earlier value with the same name, so each key ends up with a
            // single value.
            requestBuilder.header(key, value)
        }
        val response = client.newCall(requestBuilder.build()).execute()
        val headerMap = mutableMapOf<String, String>()
        // Keys are lowercased. For a repeated header the last value wins, so of two Set-Cookie
        // headers only the second is kept.
        response.headers().toMultimap().forEach {
            it.value.forEach { value ->
                headerMap[it.key.toLowerCase()] = value
            }
        }

        // This is the time in milliseconds between sending the request and receiving the response
        // headers.
        val responseTime = response.receivedResponseAtMillis() - response.sentRequestAtMillis()

        // bytes() reads the whole body into memory. The returned URL is request.url, not the final
        // URL after any redirects.
        return Response(response.code(), request.url, responseTime, response.body()?.bytes(), headerMap)
    }

    override fun cancel(request: Request) {
        // Queued calls are searched first, then running calls, which include synchronous calls
        // from execute. Only the first match in each list is cancelled.
        client.dispatcher().queuedCalls().find {
            it.request().tag() == request
        }?.cancel()
        client.dispatcher().runningCalls().find {
            it.request().tag() == request
        }?.cancel()
    }

    /**
     * Default in-memory cookie jar. Cookies are not persisted and expired ones are dropped
     * whenever cookies are loaded for a request.
     */
    class DefaultCookeJar : CookieJar {

        /**
         * At most one cookie is kept per name and domain, because every insert first removes
         * matches on those two fields regardless of path.
         */
        internal var cookies = hashSetOf<Cookie>()

        @Synchronized
        fun addCookie(name: String, value: String, domain: String, path: String? = null, expiresAt: Long? = null) {
            // domain() makes the cookie match subdomains as well. Without expiresAt, the builder's
            // far-future default applies, so isCookieExpired never drops it.
            val cookie = Cookie.Builder()
                .domain(domain)
                .name(name)
                .value(value)
                .apply {
                    path?.let { path(it) }
                    expiresAt?.let { expiresAt(it) }
                }
                .build()
            cookies.removeAll { it.name() == cookie.name() && it.domain() == cookie.domain() }
            cookies.add(cookie)
        }

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>?) {
            // A null list is ignored. When a list holds two cookies with the same name and domain,
            // the later one wins.
            cookies?.forEach { cookie ->
                this.cookies.removeAll { it.name() == cookie.name() && it.domain() == cookie.domain() }
                this.cookies.add(cookie)
            }
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl?): MutableList<Cookie>? {
            // Expired cookies are purged on every load, even when url is null.
            cookies.removeAll { isCookieExpired(it) }
            if (url == null) {
                return null
            }
            return cookies.filter {
                    // matches checks the cookie's domain, path and secure flag against the URL.
                    it.matches(url)
                }.toMutableList()
        }

        @Synchronized
        fun removeCookie(name: String, domain: String): Boolean {
            return cookies.removeAll {
                it.name() == name && it.domain() == domain
            }
        }

        fun isCookieExpired(cookie: Cookie): Boolean {
            // A cookie whose expiry equals the current time is not yet treated as expired.
            return cookie.expiresAt() < System.currentTimeMillis()
        }

        @Synchronized
        fun clear() {
            cookies.clear()
        }
    }

    companion object {
        /**
         * STRING bodies are labelled text/x-markdown. A null type yields a body with no content
         * type.
         */
        internal fun parseMediaType(bodyType: RequestBody.Type?): okhttp3.MediaType? = when (bodyType) {
            RequestBody.Type.STRING -> MediaType.parse("text/x-markdown; charset=utf-8")
            RequestBody.Type.JSON -> MediaType.parse("application/json; charset=utf-8")
            RequestBody.Type.XML -> MediaType.parse("application/xml; charset=utf-8")
            RequestBody.Type.URL_ENCODED -> MediaType.parse("application/x-www-form-urlencoded; charset=utf-8")
            else -> null
        }
    }
}
