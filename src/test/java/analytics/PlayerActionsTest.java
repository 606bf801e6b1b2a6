/*
 * Taps the intro screen's login button and checks, through Adobe Mobile's debug log as captured by
 * Robolectric, that the login start, completion and login actions were queued. The last of these
 * must carry the logged-in state and the onboarding section.
 */
package analytics;

import static org.junit.Assert.assertTrue;

import com.abcdigital.abc.americanidol.R;
import com.adobe.mobile.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import tv.telescope.americanidol.app.IntroActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerActionsTest {
  @Test
  public void logInOnOnboardingIsReportedToAdobe() throws InterruptedException {
    // Adobe Mobile configured for a report suite; it logs each hit that it queues.
    Config.setContext(RuntimeEnvironment.getApplication());
    // Debug logging is what puts each queued hit into the log that queuedHits reads.
    Config.setDebugLogging(true);
    // The configuration comes from this JSON stream rather than from a file.
    Config.overrideConfigStream(new ByteArrayInputStream(("{\"analytics\": {\"rsids\": \"idol\","
        + " \"server\": \"127.0.0.1:9\", \"ssl\": false, \"offlineEnabled\": true,"
        + " \"privacyDefault\": \"optedin\", \"poi\": []}}").getBytes(StandardCharsets.UTF_8)));

    final IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
    activity.findViewById(R.id.intro_login).performClick();

    // Adobe builds its hits on a thread of its own.
    String log = "";
    // Polls up to 100 times at 100 ms, about ten seconds. The trailing ampersand stops
    // ONEID_LOGIN_START and ONEID_LOGIN_COMPLETE from ending the wait early.
    for (int i = 0; i < 100 && !log.contains("action=ONEID_LOGIN&"); i++) {
      Thread.sleep(100);
      log = queuedHits();
    }
    assertTrue(log, log.contains("action=ONEID_LOGIN_START&"));
    assertTrue(log, log.contains("action=ONEID_LOGIN_COMPLETE&"));
    assertTrue(log, log.contains("action=ONEID_LOGIN&") && log.contains("login_state=logged_in&section=onboarding"));
  }

  /**
   * Rebuilds the whole text on each call from ADBMobile-tagged log lines that report a queued
   * request, one per line.
   */
  private static String queuedHits() {
    final StringBuilder hits = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADBMobile")) {
      if (item.msg.contains("Request Queued")) {
        hits.append(item.msg).append('\n');
      }
    }
    return hits.toString();
  }
}
