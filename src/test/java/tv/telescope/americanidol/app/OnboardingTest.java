/*
 * Exercises the onboarding flow around IntroActivity with Robolectric. The launcher's log-in
 * button opens the intro; log in, register and skip open MainActivity and finish the intro; back
 * either finishes it or pops a stacked fragment. OneIdManager holds the sign-in state, so the
 * @Before step clears its singleton, and the tests read isLoggedIn and isVerified from it after
 * acting on the screen.
 */
package tv.telescope.americanidol.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.abcdigital.abc.americanidol.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import oneid.OneIdManager;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
  @Before
  public void newSession() throws Exception {
    // The sign-in stand-in is a process-wide singleton: each test starts logged out.
    final Field instance = OneIdManager.class.getDeclaredField("instance");
    // The static field is private, so reflection must make it accessible before it can be set to
    // null, which drops whatever state the previous test left.
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private static IntroActivity intro() {
    return Robolectric.buildActivity(IntroActivity.class).setup().get();
  }

  /**
   * Opening MainActivity and finishing the intro are checked together; log in, register and skip
   * all end this way.
   */
  private static void assertMainOpened(final Activity activity) {
    final Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void logInButtonOnLauncherOpensOnboarding() {
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    main.findViewById(R.id.login).performClick();

    final Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void logInOpensMainScreenAndFinishesOnboarding() {
    final IntroActivity activity = intro();

    // Log in needs no looper idle here: the logged-in state and the MainActivity start are both in
    // place right after the click.
    activity.findViewById(R.id.intro_login).performClick();

    assertTrue(OneIdManager.getInstance().isLoggedIn());
    assertMainOpened(activity);
  }

  @Test
  public void registerThenVerificationOpensMainScreen() {
    final IntroActivity activity = intro();

    activity.findViewById(R.id.intro_register).performClick();
    // Registration, unlike log in, is checked only after idling the main looper, so verification
    // completes through posted work.
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(OneIdManager.getInstance().isLoggedIn());
    assertTrue(OneIdManager.getInstance().isVerified());
    assertMainOpened(activity);
  }

  @Test
  public void aDestroyedScreenLaunchesNoMoreSignInFlows() {
    // The intro is built and destroyed at once. A registration launched afterwards with a null
    // argument must leave the user unverified, even after posted work runs.
    Robolectric.buildActivity(IntroActivity.class).setup().destroy();

    OneIdManager.getInstance().launchRegistration(null);
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(OneIdManager.getInstance().isVerified());
  }

  @Test
  public void skipOpensMainScreen() {
    final IntroActivity activity = intro();

    activity.findViewById(R.id.intro_skip).performClick();

    assertMainOpened(activity);
  }

  @Test
  public void backWithNothingStackedClosesOnboarding() {
    final IntroActivity activity = intro();

    // With nothing on the fragment back stack, back finishes the intro and starts no other screen.
    activity.onBackPressed();

    assertTrue(activity.isFinishing());
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void backWithAStackedScreenPopsIt() {
    final IntroActivity activity = intro();
    activity.getSupportFragmentManager().beginTransaction()
        .replace(R.id.content, new Fragment()).addToBackStack(null).commit();
    // executePendingTransactions applies the replace now, so the back stack holds one entry before
    // back is pressed.
    activity.getSupportFragmentManager().executePendingTransactions();

    activity.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(activity.isFinishing());
    // Popping restores the IntroFragment that was in R.id.content before the replace, and the
    // activity stays open.
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof IntroFragment);
  }

  @Test
  public void logInAndRegisterAreHiddenOnceLoggedIn() {
    // The user is logged in before the activity exists. Create and start without resume, then an
    // idle, are enough for log in and register to be hidden while skip stays visible.
    OneIdManager.getInstance().launchLogin(null);
    final IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).create().start().get();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(View.GONE, activity.findViewById(R.id.intro_login).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.intro_register).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.intro_skip).getVisibility());
  }
}
