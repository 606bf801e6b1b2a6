/*
 * Base for activities that react to OneIdManager account events. It listens from onCreate until
 * onDestroy, launches login, registration and verification on the UI thread, and reports logins,
 * logouts and registrations to PlayerActions. loginPending is set by onLoginRequired and cleared
 * when the flow finishes, is cancelled or the SDK becomes ready. logoutPending is set by
 * onSessionInvalidated, so the logout that follows is not tracked as one the user made.
 */
package tv.telescope.americanidol.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evtetec.id.android.GuestCallbackData;

import analytics.PlayerActions;
import oneid.OneIdManager;

public abstract class OneIdActivity extends BaseActivity implements OneIdManager.Listener {
  /**
   * Main-thread handler that runs the delayed verification check after registration.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private Boolean loginPending = Boolean.FALSE;
  private Boolean logoutPending = Boolean.FALSE;

  @Override
  public void onRegistered(final GuestCallbackData guestCallbackData) {
    final Context context = this;
    PlayerActions.trackRegistration();

    // Re-check the verification state after a short delay
    if(guestCallbackData != null
            && guestCallbackData.getGuest() != null
            && guestCallbackData.getGuest().getProfile() != null
            && guestCallbackData.getGuest().getProfile().getEmailVerified() != null) {

      // Scheduled only when the guest profile carries an emailVerified value. After 500 ms it
      // launches verification unless the activity is finishing or the user is already verified.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isFinishing() && !OneIdManager.getInstance().isVerified()) {
            OneIdManager.getInstance().launchVerification(context);
          }
        }
      }, 500);
    }
  }

  protected void startLogin() {
    PlayerActions.trackLoginStart();
    final Context context = this;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        OneIdManager.getInstance().launchLogin(context);
      }
    });
  }

  @Override
  public void onLoginFlowFinished() {
    // A login is tracked here only if onLoginRequired started it and it ended verified.
    // Verification is then launched whenever the user is still unverified, whether or not a login
    // was pending.
    if (loginPending && OneIdManager.getInstance().isVerified()) {
      PlayerActions.trackLogin();
      PlayerActions.updateLoginState(OneIdManager.getInstance().isLoggedIn());
    }

    loginPending = false;

    if (!OneIdManager.getInstance().isVerified()) {
      final Context context = this;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          OneIdManager.getInstance().launchVerification(context);
        }
      });
    }
  }

  @Override
  public void onLogin() {
    PlayerActions.trackLogin();
    PlayerActions.updateLoginState(OneIdManager.getInstance().isLoggedIn());
  }

  @Override
  public void onLogout() {
    // The flag is cleared in either case, so only the one logout right after an invalidated
    // session goes untracked.
    if (!logoutPending) {
      PlayerActions.trackLogout();
      PlayerActions.updateLoginState(OneIdManager.getInstance().isLoggedIn());
    }

    logoutPending = false;
  }

  @Override
  public void onGuestUpdated() {
  }

  @Override
  public void onSdkReady() {
    loginPending = logoutPending = false;
  }

  @Override
  public void onLoginFlowCancelled() {
    loginPending = false;
  }

  @Override
  public void onSessionInvalidated() {
    logoutPending = true;
  }

  @Override
  public void onLoginRequired() {
    loginPending = true;

    final Context context = this;

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        OneIdManager.getInstance().launchRequiredLogin(context);
      }
    });
  }

  /**
   * Subclasses must read this before calling super.onLoginFlowFinished or
   * super.onLoginFlowCancelled, since both reset it to false.
   */
  public Boolean getLoginPending() {
    return loginPending;
  }
  protected void startRegistration() {
    PlayerActions.trackRegistrationStart();
    final Context context = this;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        OneIdManager.getInstance().launchRegistration(context);
      }
    });
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Removed only in onDestroy, so callbacks keep arriving while the activity is paused.
    OneIdManager.getInstance().addListener(this);
  }

  @Override
  protected void onDestroy() {
    OneIdManager.getInstance().removeListener(this);
    super.onDestroy();
  }
}
