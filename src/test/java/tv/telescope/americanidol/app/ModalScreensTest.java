/*
 * Drives the detail, web page and API settings screens under Robolectric, using rows stored
 * through the content provider. Before each test a judge with id 42 and a contestant with id 7 are
 * stored, so a detail screen started from MainActivity through JudgeContestantModalActivity.start
 * has a row to show. The tests check the title, which fragment fills R.id.content, and that the
 * link opens WebViewModalActivity once between resumes. They also check that close and back finish
 * the screen, how TV mode moves focus on key release, and that a base URL saved in
 * ApiSettingsModalActivity comes back from shared preferences.
 */
package tv.telescope.americanidol.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.abcdigital.abc.americanidol.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.telescope.americanidol.app.data.DbContract;

@RunWith(RobolectricTestRunner.class)
public class ModalScreensTest {
  /**
   * The application Robolectric sets up for the running test; the screens read its content
   * resolver and shared preferences.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void storeRows() {
    final ContentValues judge = new ContentValues();
    judge.put("judge_id", 42);
    judge.put("name", "Ann");
    judge.put("bio", "Judge since day one");
    // The link test expects this exact value as the web page extra, so the two must change
    // together.
    judge.put("url", "http://127.0.0.1/ann");
    // Judges go in through bulkInsert because DbProviderTest expects a single insert on the judge
    // URI to throw.
    context.getContentResolver().bulkInsert(DbContract.JudgeUri.CONTENT_URI, new ContentValues[] {judge});
    final ContentValues contestant = new ContentValues();
    contestant.put("contestant_id", 7);
    contestant.put("name", "Cy");
    contestant.put("bio", "Sings");
    context.getContentResolver().bulkInsert(DbContract.ContestantUri.CONTENT_URI, new ContentValues[] {contestant});
  }

  /**
   * Starts the detail screen the way the app does, from another screen, and returns its controller.
   */
  private static ActivityController<JudgeContestantModalActivity> detail(final long id, final String type,
                                                                      final String name) {
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    JudgeContestantModalActivity.start(main, id, type, name);
    // start only sends the intent. The shadow records it instead of launching it, and the detail
    // activity is then built from that same intent, so its extras are exactly what start put in.
    final Intent intent = shadowOf(main).getNextStartedActivity();
    // setup() runs create, start, post-create, resume and visible, so the views and the fragment
    // exist when the controller is returned.
    return Robolectric.buildActivity(JudgeContestantModalActivity.class, intent).setup();
  }

  @Test
  public void contestantDetailShowsItsTitleAndRow() {
    final JudgeContestantModalActivity activity = detail(7, "Contestant", "Cy").get();

    // The title joins type and name as "Contestant: Cy"; the next test shows how an empty or null
    // name changes this.
    assertEquals("Contestant: Cy", activity.getTitle().toString());
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ContestantFragment);
    assertEquals("Cy", ((TextView) activity.findViewById(R.id.detail_name)).getText().toString());
    assertEquals("Sings", ((TextView) activity.findViewById(R.id.detail_bio)).getText().toString());
    // no url, no link
    assertEquals(View.GONE, activity.findViewById(R.id.detail_link).getVisibility());
  }

  @Test
  public void anyOtherTypeShowsTheJudge() {
    JudgeContestantModalActivity activity = detail(42, "Judge", "Ann").get();
    assertEquals("Judge: Ann", activity.getTitle().toString());
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof JudgeFragment);
    assertEquals("Ann", ((TextView) activity.findViewById(R.id.detail_name)).getText().toString());

    // A null type falls back to the judge fragment and the title Judge, and an empty name adds
    // nothing to the title.
    activity = detail(42, null, "").get();
    assertEquals("Judge", activity.getTitle().toString());
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof JudgeFragment);

    // A null name likewise leaves only the type in the title.
    assertEquals("Contestant", detail(7, "Contestant", null).get().getTitle().toString());
  }

  @Test
  public void linkOpensTheWebPageOncePerResume() {
    final ActivityController<JudgeContestantModalActivity> controller = detail(42, "Judge", "Ann");
    final JudgeContestantModalActivity activity = controller.get();

    // The first click starts WebViewModalActivity with the judge's url as its EXTRA_URL extra.
    activity.findViewById(R.id.detail_link).performClick();
    final Intent web = shadowOf(activity).getNextStartedActivity();
    assertEquals(WebViewModalActivity.class.getName(), web.getComponent().getClassName());
    assertEquals("http://127.0.0.1/ann", web.getStringExtra(WebViewModalActivity.EXTRA_URL));

    // A second click before any pause starts nothing, so a double tap opens a single page.
    activity.findViewById(R.id.detail_link).performClick();
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Pausing and resuming re-arms the link, so one more click starts the web page again.
    controller.pause().resume();
    activity.findViewById(R.id.detail_link).performClick();
    assertEquals(WebViewModalActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void closeButtonAndBackFinishTheScreen() {
    JudgeContestantModalActivity activity = detail(42, "Judge", "Ann").get();
    // Both the close button and back press are checked only for isFinishing; no result or next
    // activity is examined.
    activity.findViewById(R.id.action_close).performClick();
    assertTrue(activity.isFinishing());

    activity = detail(42, "Judge", "Ann").get();
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void onTvTheKeysMoveFocusFromCloseIntoTheContent() {
    final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
    // The shadow UiModeManager now reports television mode; the off-TV test below shows that the
    // key handling depends on this.
    shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);

    // Each key gets a fresh detail screen, so focus starts again on the close button.
    for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_TAB}) {
      final JudgeContestantModalActivity activity = detail(42, "Judge", "Ann").get();
      // Idling the main looper runs work posted to it, after which the close button is expected to
      // hold focus.
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(activity.getCloseButton().isFocused());

      // True means onKeyUp consumed the key; the second idle lets any posted focus change run
      // before focus is checked.
      assertTrue(activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key)));
      shadowOf(Looper.getMainLooper()).idle();

      assertTrue(activity.findViewById(R.id.detail_link).isFocused());
    }
  }

  @Test
  public void keysAreLeftAloneOffTv() {
    final JudgeContestantModalActivity activity = detail(42, "Judge", "Ann").get();
    // Focus is requested by hand because no TV mode is set here; onKeyUp then returns false,
    // leaving the key to default handling.
    activity.getCloseButton().requestFocus();

    assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN,
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)));
  }

  @Test
  public void webPageModalLoadsItsUrl() {
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The third argument is null here; the web screen still ends up with a title, as checked
    // below.
    WebViewModalActivity.open(main, "http://127.0.0.1/page", null);
    final Intent intent = shadowOf(main).getNextStartedActivity();

    final WebViewModalActivity activity = Robolectric.buildActivity(WebViewModalActivity.class, intent).setup().get();

    assertEquals("American Idol", activity.getTitle().toString());
    final WebView webView = activity.findViewById(R.id.webview);
    // The shadow WebView records the last URL passed to loadUrl, so this checks the page comes
    // from the intent's url without any network.
    assertEquals("http://127.0.0.1/page", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void apiSettingsShowAndKeepTheBaseUrl() {
    // commit writes synchronously, so the value is stored before the settings screen reads it
    // during setup.
    context.getSharedPreferences(ApiSettingsFragment.PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString(ApiSettingsFragment.KEY_BASE_URL, "http://127.0.0.1:8080/api").commit();

    ApiSettingsModalActivity activity = Robolectric.buildActivity(ApiSettingsModalActivity.class).setup().get();
    final EditText baseUrl = activity.findViewById(R.id.api_base_url);
    assertEquals("http://127.0.0.1:8080/api", baseUrl.getText().toString());

    // The new text reaches preferences only through the save button. A second activity instance is
    // then built, so the value has to come back from storage and not from the old view.
    baseUrl.setText("http://127.0.0.1:9090/v2");
    activity.findViewById(R.id.api_save).performClick();

    activity = Robolectric.buildActivity(ApiSettingsModalActivity.class).setup().get();
    assertEquals("http://127.0.0.1:9090/v2",
        ((EditText) activity.findViewById(R.id.api_base_url)).getText().toString());
  }
}
