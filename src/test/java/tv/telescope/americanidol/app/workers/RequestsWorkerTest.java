/*
 * Robolectric tests for RequestsWorker: it sends one HTTP request to each URL under the beacon
 * key, in array order, and succeeds, and with no input it succeeds without sending anything.
 * WorkManager is initialized before each test, and the run helper enqueues a one-time request and
 * polls its state. MockWebServer records the requests and is shut down after each test.
 */
package tv.telescope.americanidol.app.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RequestsWorkerTest {
  /**
   * Must equal the input key that RequestsWorker reads, or the worker finds no beacons.
   */
  private static final String KEY = "com.abcdigital.abc.americanidol.RequestsWorker.args.AD_BEACONS";

  private final MockWebServer server = new MockWebServer();
  private WorkManager workManager;

  @Before
  public void initWorkManager() {
    // What WorkManager's initializer does at app start.
    final Context context = RuntimeEnvironment.getApplication();
    // Initialization has to come before getInstance, which needs an initialized WorkManager.
    WorkManager.initialize(context, new Configuration.Builder().build());
    workManager = WorkManager.getInstance(context);
  }

  @After
  public void stop() throws IOException {
    server.shutdown();
  }

  private WorkInfo.State run(final Data input) throws Exception {
    final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RequestsWorker.class).setInputData(input).build();
    workManager.enqueue(request);

    WorkInfo info = workManager.getWorkInfoById(request.getId()).get();
    // Polling stops after 200 rounds of about 25 ms (roughly 5 s), so a stuck worker returns an
    // unfinished state and fails the assertion instead of hanging the test.
    for (int i = 0; i < 200 && !info.getState().isFinished(); i++) {
      // WorkManager starts workers from the main thread.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
      info = workManager.getWorkInfoById(request.getId()).get();
    }
    return info.getState();
  }

  @Test
  public void eachBeaconIsSentAndTheWorkSucceeds() throws Exception {
    // One canned response is queued per expected beacon, and MockWebServer serves them in queue
    // order.
    server.enqueue(new MockResponse());
    server.enqueue(new MockResponse());

    final Data input = new Data.Builder().putStringArray(KEY, new String[] {
        server.url("/first").toString(), server.url("/second").toString()}).build();

    assertEquals(WorkInfo.State.SUCCEEDED, run(input));
    // takeRequest blocks until a request arrives, so these two checks also fix the order in which
    // the beacons are sent.
    assertEquals("/first", server.takeRequest().getPath());
    assertEquals("/second", server.takeRequest().getPath());

    // Without beacons the work succeeds and sends nothing.
    assertEquals(WorkInfo.State.SUCCEEDED, run(Data.EMPTY));
    // With a timeout, takeRequest returns null when no request arrives within 200 ms.
    assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
  }
}
