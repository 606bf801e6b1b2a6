/*
 * Runs Rocket requests against a local MockWebServer and checks both what the server receives and
 * what the caller gets back. The tests cover header precedence, per-client default headers, errors
 * for bad statuses and failed connections, JSON and model mapping, the cookie jar and its locking,
 * timeout settings, and Response parceling. Each test makes its own server and
 * DefaultRocketClient, and the client is installed as Rocket's default before the test runs.
 */
package com.evtetec.datg.rocket

import android.os.Parcel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RocketTest {

    /**
     * Model type for model() and models(), built from the name field of one JSON object.
     */
    class Contestant(json: JSONObject) {
        val name: String = json.getString("name")
    }

    private val server = MockWebServer()
    private val client = DefaultRocketClient()

    @Before
    fun useFreshClient() {
        // Static Rocket calls go through this client, so a test's default headers, cookies and
        // timeouts land on it.
        Rocket.defaultClient(client)
    }

    @After
    fun stop() {
        server.shutdown()
    }

    @Test
    fun postWithHeadersAndBodyEmitsTheResponse() {
        // MockWebServer answers the queued responses in order, one per request.
        server.enqueue(MockResponse().setBody("{\"name\":\"Cy\"}").setHeader("X-Reply", "yes"))
        // X-Who is set globally, on the client and on the request. The request's value must win,
        // while the other two levels each still add their own header.
        Rocket.addGlobalHeader("X-Who", "global")
        Rocket.addGlobalHeader("X-Global", "g")
        client.addDefaultHeader("X-Who", "client")
        client.addDefaultHeader("X-Client", "c")

        val response = Rocket.post(server.url("/vote").toString())
            .header("X-Who", "request")
            .body("{\"vote\":7}", RequestBody.Type.JSON)
            .create()
            .blockingGet()

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("request", request.getHeader("X-Who"))
        assertEquals("g", request.getHeader("X-Global"))
        assertEquals("c", request.getHeader("X-Client"))
        // startsWith allows a charset to follow the media type.
        assertTrue(request.getHeader("Content-Type")!!.startsWith("application/json"))
        assertEquals("{\"vote\":7}", request.body.readUtf8())
        assertEquals(200, response.code)
        assertEquals("{\"name\":\"Cy\"}", response.stringBody)
        // The lookup uses the lowercase name even though the server sent X-Reply.
        assertEquals("yes", response.headers!!["x-reply"])
    }

    @Test
    fun aChosenClientSendsItsOwnDefaultHeaders() {
        server.enqueue(MockResponse())
        val chosen = DefaultRocketClient().apply { addDefaultHeader("X-Client", "chosen") }

        // withClient sends this request through chosen instead of the default client.
        Rocket.get(server.url("/").toString()).withClient(chosen).create().blockingGet()

        assertEquals("chosen", server.takeRequest().getHeader("X-Client"))
    }

    @Test
    fun failuresComeAsErrors() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("gone"))

        val notFound = Rocket.get(server.url("/a").toString()).create().test()
        // A 404 arrives as a RocketException that keeps the response, with the body in its
        // message.
        notFound.assertError { it is RocketException && it.response.code == 404 && it.message!!.contains("gone") }

        val closed = server.url("/").toString()
        server.shutdown()
        // The URL is taken before shutdown. The refused connection then gives
        // RocketRequestFailedException rather than a status error.
        Rocket.get(closed).create().test().assertError(RocketRequestFailedException::class.java)
    }

    @Test
    fun bodiesMapToJsonAndModels() {
        server.enqueue(MockResponse().setBody("{\"name\":\"Ann\"}"))
        server.enqueue(MockResponse().setBody("[{\"name\":\"Ann\"},{\"name\":\"Bob\"}]"))
        server.enqueue(MockResponse().setBody("not json"))
        val url = server.url("/").toString()

        assertEquals("Ann", Rocket.get(url).create().model(Contestant::class.java).blockingGet().name)
        assertEquals(listOf("Ann", "Bob"),
            Rocket.get(url).create().models(Contestant::class.java).blockingGet().map { it.name })
        // The third response, not json, makes json() fail with JSONException.
        Rocket.get(url).create().json().test().assertError(org.json.JSONException::class.java)
    }

    @Test
    fun cookiesAreKeptAndSent() {
        server.enqueue(MockResponse().addHeader("Set-Cookie", "session=abc"))
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        val url = server.url("/").toString()
        // Cookie edits are scoped by this host.
        val host = server.url("/").host()

        Rocket.get(url).create().blockingGet()
        Rocket.addCookie("vote", "7", host)
        Rocket.get(url).create().blockingGet()
        Rocket.removeCookie("session", host)
        Rocket.get(url).create().blockingGet()

        // The three requests arrive in order: the first has no cookie because the server has not
        // yet set session, the second has session plus vote, and the third has vote alone after
        // session is removed.
        assertNull(server.takeRequest().getHeader("Cookie"))
        val both = server.takeRequest().getHeader("Cookie")!!
        assertTrue(both, both.contains("session=abc") && both.contains("vote=7"))
        assertEquals("vote=7", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun cookieEditsWaitForTheJarsLock() {
        val jar = client.client.cookieJar() as DefaultRocketClient.DefaultCookeJar
        // While the test holds the jar's monitor, each edit's thread must still be alive after 200
        // ms, which shows the edit waits for that same lock. join then lets it finish once the
        // lock is released.
        for (edit in listOf({ jar.addCookie("vote", "7", "127.0.0.1") }, { jar.removeCookie("vote", "127.0.0.1") }, { jar.clear() })) {
            val thread = Thread { edit() }
            synchronized(jar) {
                thread.start()
                thread.join(200)
                assertTrue(thread.isAlive)
            }
            thread.join()
        }
    }

    @Test
    fun timeoutsLandOnTheirSettings() {
        // The arguments are the connect, read and write timeouts in milliseconds, checked on the
        // underlying OkHttp client.
        Rocket.setTimeouts(1000, 2000, 3000)

        assertEquals(1000, client.client.connectTimeoutMillis())
        assertEquals(2000, client.client.readTimeoutMillis())
        assertEquals(3000, client.client.writeTimeoutMillis())
    }

    @Test
    fun responseSurvivesAParcel() {
        // One response has a body and headers and one has neither, and each must equal its copy
        // read back from the parcel.
        for (response in listOf(
            Response(200, "http://127.0.0.1/", 25, "body".toByteArray(), mapOf("etag" to "v1")),
            Response(204, "http://127.0.0.1/", 5))) {
            val parcel = Parcel.obtain()
            response.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)

            assertEquals(response, Response.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }
    }
}
