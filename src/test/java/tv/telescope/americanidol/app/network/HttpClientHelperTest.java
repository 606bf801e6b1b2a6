/*
 * Runs HttpClientHelper.request against a MockWebServer to check what goes on the wire and what
 * lands in the returned HttpResponse. GET puts the ContentValues in the query string and sends the
 * given ETag as If-None-Match; POST sends them form-encoded as the body. The response holds the
 * status code, the body as text and the ETag. Gzip bodies are unzipped and error bodies are still
 * read; 304 replies and refused connections leave fields empty.
 */
package tv.telescope.americanidol.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

@RunWith(RobolectricTestRunner.class)
public class HttpClientHelperTest {
  /**
   * JUnit builds a new test instance, and so a new server, for each test; stop shuts it down
   * afterwards.
   */
  private final MockWebServer server = new MockWebServer();

  @After
  public void stop() throws IOException {
    server.shutdown();
  }

  private Uri uri(final String path) {
    return Uri.parse(server.url(path).toString());
  }

  @Test
  public void getSendsQueryAndEtagAndReadsTheReply() throws Exception {
    server.enqueue(new MockResponse().setBody("hello\nidol").setHeader("ETag", "\"v2\""));
    final ContentValues query = new ContentValues();
    query.put("q", "idol night");

    final HttpClientHelper.HttpResponse response =
        HttpClientHelper.request(HttpClientHelper.METHOD.GET, uri("/search"), query, "\"v1\"");

    final RecordedRequest request = server.takeRequest();
    assertEquals("GET", request.getMethod());
    // The space in "idol night" is sent percent-encoded as %20.
    assertEquals("/search?q=idol%20night", request.getPath());
    assertEquals("\"v1\"", request.getHeader("If-None-Match"));
    assertEquals(200, response.code);
    // The body's two lines come back joined with no separator, so hello\nidol reads as helloidol.
    assertEquals("helloidol", response.body);
    assertEquals("\"v2\"", response.etag);
  }

  @Test
  public void gzipBodyIsUnzipped() throws Exception {
    final Buffer zipped = new Buffer();
    try (okio.BufferedSink sink = Okio.buffer(new GzipSink(zipped))) {
      sink.writeUtf8("{\"ok\":true}");
    }
    // The body is compressed here and marked with Content-Encoding gzip, so getting plain JSON
    // back shows the helper unzipped it.
    server.enqueue(new MockResponse().setBody(zipped).setHeader("Content-Encoding", "gzip"));

    final HttpClientHelper.HttpResponse response =
        HttpClientHelper.request(HttpClientHelper.METHOD.GET, uri("/feed"), null, null);

    assertEquals("{\"ok\":true}", response.body);
    // With a null ETag argument, no If-None-Match header is sent.
    assertNull(server.takeRequest().getHeader("If-None-Match"));
  }

  @Test
  public void errorBodyIsReadAndNotModifiedHasNone() {
    server.enqueue(new MockResponse().setResponseCode(404).setBody("missing").setHeader("ETag", "\"x\""));
    server.enqueue(new MockResponse().setResponseCode(304));

    final HttpClientHelper.HttpResponse notFound =
        HttpClientHelper.request(HttpClientHelper.METHOD.GET, uri("/a"), null, null);
    assertEquals(404, notFound.code);
    assertEquals("missing", notFound.body);
    // The 404 keeps its body, but its ETag header doesn't reach the response.
    assertNull(notFound.etag);

    final HttpClientHelper.HttpResponse notModified =
        HttpClientHelper.request(HttpClientHelper.METHOD.GET, uri("/a"), null, "\"x\"");
    assertEquals(304, notModified.code);
    // A 304 has no body, so body stays null while code is still filled in.
    assertNull(notModified.body);
  }

  @Test
  public void postSendsItsValuesAsTheBody() throws Exception {
    server.enqueue(new MockResponse().setBody("saved"));
    final ContentValues form = new ContentValues();
    form.put("vote", "7");

    final HttpClientHelper.HttpResponse response =
        HttpClientHelper.request(HttpClientHelper.METHOD.POST, uri("/vote"), form, null);

    final RecordedRequest request = server.takeRequest();
    assertEquals("POST", request.getMethod());
    assertEquals("/vote", request.getPath());
    // The values are form-encoded as key=value pairs in the body, and the path carries no query
    // string.
    assertEquals("vote=7", request.getBody().readUtf8());
    assertEquals("application/x-www-form-urlencoded; charset=utf-8", request.getHeader("Content-Type"));
    assertEquals("saved", response.body);
  }

  @Test
  public void refusedConnectionLeavesNoReply() throws Exception {
    // start binds a real port for the URL, and shutting down at once leaves nothing listening at
    // that address.
    server.start();
    final Uri closed = uri("/");
    server.shutdown();

    // A GET fails on reading the reply: the response stays empty.
    final HttpClientHelper.HttpResponse get =
        HttpClientHelper.request(HttpClientHelper.METHOD.GET, closed, null, null);
    // For GET a response object still comes back, with code 0 and a null body, so callers must
    // check code rather than test for null.
    assertEquals(0, get.code);
    assertNull(get.body);
    // A POST fails on writing its body, before there is a response.
    assertNull(HttpClientHelper.request(HttpClientHelper.METHOD.POST, closed, new ContentValues(), null));
  }
}
