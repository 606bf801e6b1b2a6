/*
 * Checks that RequestsIService, given the SEND_AD_BEACONS action and a string array of URLs in the
 * beacon extra, requests each URL in array order. It also checks that nothing is requested when
 * the extra is missing or the action is missing or different. onHandleWork is called directly on a
 * service that Robolectric creates.
 */
package tv.telescope.americanidol.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RequestsIServiceTest {
  /**
   * These names are written out here rather than read from the service, so they must match the
   * strings the service checks.
   */
  private static final String ACTION = "com.abcdigital.abc.americanidol.services.action.SEND_AD_BEACONS";
  private static final String EXTRA = "com.abcdigital.abc.americanidol.services.extras.AD_BEACONS";

  private final MockWebServer server = new MockWebServer();
  private final RequestsIService service = Robolectric.buildService(RequestsIService.class).create().get();

  @After
  public void stop() throws IOException {
    server.shutdown();
  }

  @Test
  public void eachBeaconIsSentInOrder() throws Exception {
    server.enqueue(new MockResponse());
    server.enqueue(new MockResponse());

    service.onHandleWork(new Intent(ACTION).putExtra(EXTRA, new String[] {
        server.url("/beacon/start").toString(), server.url("/beacon/end").toString()}));

    // takeRequest returns requests in arrival order, so these paths show start was sent before
    // end.
    assertEquals("/beacon/start", server.takeRequest().getPath());
    assertEquals("/beacon/end", server.takeRequest().getPath());
  }

  @Test
  public void nothingIsSentWithoutBeaconsOrForAnotherAction() throws Exception {
    // The server starts with no replies queued, so any request sent would still be recorded for
    // the check below.
    server.start();

    service.onHandleWork(new Intent(ACTION));
    service.onHandleWork(new Intent("another").putExtra(EXTRA, new String[] {server.url("/b").toString()}));
    service.onHandleWork(new Intent());

    // All three calls have returned before this; a 200 ms wait with nothing arriving is taken to
    // mean no request was sent.
    assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
  }
}
