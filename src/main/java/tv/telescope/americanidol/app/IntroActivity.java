/*
 * Shows the onboarding intro, lets the user log in, register or skip, and moves on to MainActivity
 * once a login is seen. IntroFragment calls back through IntroListener, and logins are launched
 * through the OneIdActivity helpers, whose OneIdManager callbacks arrive here. Those callbacks may
 * come while the activity is paused, so a resumed flag decides whether handleOnLogin runs at once
 * on the UI thread. Either way, onPostResume checks the login state again on every return to the
 * foreground.
 */
package tv.telescope.americanidol.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.abcdigital.abc.americanidol.R;

import analytics.PlayerActions;
import listeners.IntroListener;
import oneid.OneIdManager;

public class IntroActivity extends OneIdActivity implements IntroListener {
  /**
   * Held while the login callbacks test resumed and while onPostResume runs the login check.
   */
  private final Object resumeLock = new Object();
  private Boolean resumed;

  /**
   * Finishing right after the start keeps the intro out of the back stack, so back from the main
   * screen does not return here.
   */
  private void openMainAndFinish() {
    MainActivity.start(this, null);

    finish();
  }

  private void handleOnLogin() {
    // Runs posted to the UI thread may arrive after finish(), and this guard keeps them from
    // opening MainActivity a second time.
    if (isFinishing()) {
      return;
    }

    if (OneIdManager.getInstance().isLoggedIn()) {
      openMainAndFinish();
    }
  }

  @Override
  public void onBackClicked() {
    getSupportFragmentManager().popBackStack();
  }

  @Override
  public void onSessionInvalidated() {
    super.onSessionInvalidated();
  }

  @Override
  public void onLoginFlowCancelled() {
    // The flag is read before super runs, because OneIdActivity resets it to false in this call.
    final Boolean loginPending = getLoginPending();

    super.onLoginFlowCancelled();

    if (loginPending) {
      handleOnLoginIfResumed();
    }
  }

  @Override
  public void onSkipClicked() {
    openMainAndFinish();
  }

  public static void start(final AppCompatActivity activity,
      final View view) {
    final Intent intent = new Intent(activity, IntroActivity.class);

    // A given view is named "login" and used as the shared element of a scene transition. Without
    // a view, the intro opens with the default animation.
    if (view != null) {
      view.setTransitionName("login");

      ContextCompat.startActivity(activity,
          intent,
          ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "login")
              .toBundle());
    } else {
      ContextCompat.startActivity(activity, intent, null);
    }
  }

  @Override
  public void onIntroViewCreated() {
    supportStartPostponedEnterTransition();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_intro);

    resumed = false;

    // The enter transition stays postponed until the intro view exists (onIntroViewCreated), so
    // the shared element has a target.
    supportPostponeEnterTransition();

    final Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);

    if (content == null) {
      final IntroFragment fragment = IntroFragment.newInstance();

      final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

      transaction.add(R.id.content, fragment);

      transaction.commit();

      // Running the add at once puts IntroFragment in R.id.content before onCreate returns, while
      // the enter transition is still postponed.
      getSupportFragmentManager().executePendingTransactions();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();

    // Catches logins that completed while the activity was paused.
    synchronized (resumeLock) {
      handleOnLogin();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
  }

  @Override
  public void onRegisterClicked() {
    startRegistration();

    PlayerActions.trackAction("ONEID_REGISTRATION", "onboarding");

    overridePendingTransition(android.R.anim.fade_in, 0);
  }

  @Override
  public void onLogin() {
    super.onLogin();

    synchronized (resumeLock) {
      if (resumed) {
        // Only a resumed activity handles the login at once, and otherwise onPostResume picks it
        // up later.
        runOnUiThread(this::handleOnLogin);
      }
    }
  }

  @Override
  public void onLoginFlowFinished() {
    final Boolean loginPending = getLoginPending();

    super.onLoginFlowFinished();

    if (loginPending) {
      handleOnLoginIfResumed();
    }
  }

  private void handleOnLoginIfResumed() {
    synchronized (resumeLock) {
      if (resumed) {
        runOnUiThread(this::handleOnLogin);
      }
    }
  }

  @Override
  public void onLoginClicked() {
    startLogin();

    PlayerActions.trackAction("ONEID_LOGIN", "onboarding");

    overridePendingTransition(android.R.anim.fade_in, 0);
  }

  @Override
  public void onSdkReady() {
    super.onSdkReady();

    final Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);

    // Only the intro fragment is refreshed, and any other fragment in the container is left as it
    // is.
    if (content instanceof IntroFragment) {
      ((IntroFragment) content).refresh();
    }
  }

  @Override
  public void onBackPressed() {
    // One back-stack entry with a logged-in user, or an empty stack, finishes the activity with a
    // close animation, and any other count pops through super. For example, a count of 1 while
    // logged out falls to the last branch and pops that entry.
    if (getSupportFragmentManager().getBackStackEntryCount() == 1 && OneIdManager.getInstance().isLoggedIn()) {
      // Clearing the shared-element transitions lets finish play the plain close animation below.
      getWindow().setSharedElementReturnTransition(null);
      getWindow().setSharedElementReenterTransition(null);

      finish();

      overridePendingTransition(0, R.anim.activity_close_exit);
    } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      getWindow().setSharedElementReturnTransition(null);
      getWindow().setSharedElementReenterTransition(null);

      finish();

      overridePendingTransition(0, R.anim.activity_close_exit);
    } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      super.onBackPressed();
    }
  }
}
