/*
 * Stand-in for the OneID sign-in service, which is not rebuilt here. A plain in-memory session
 * with no UI: each launch completes its flow at once and reports it to the listeners.
 */
package oneid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evtetec.id.android.GuestCallbackData;

import java.util.ArrayList;
import java.util.List;

public class OneIdManager {
  public interface Listener {
    void onRegistered(GuestCallbackData guestCallbackData);

    void onLoginFlowFinished();

    void onLogin();

    void onLogout();

    void onGuestUpdated();

    void onSdkReady();

    void onLoginFlowCancelled();

    void onSessionInvalidated();

    void onLoginRequired();
  }

  private static OneIdManager instance;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Listener> listeners = new ArrayList<>();
  private boolean loggedIn;
  private boolean verified;

  public static synchronized OneIdManager getInstance() {
    if (instance == null) {
      instance = new OneIdManager();
    }
    return instance;
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  public boolean isVerified() {
    return verified;
  }

  /**
   * The listener hears onSdkReady once it is added.
   */
  public void addListener(final Listener listener) {
    listeners.add(listener);
    handler.post(listener::onSdkReady);
  }

  public void removeListener(final Listener listener) {
    listeners.remove(listener);
  }

  public void launchLogin(final Context context) {
    logIn();
  }

  public void launchRequiredLogin(final Context context) {
    logIn();
  }

  /**
   * A new account is logged in with its e-mail not yet verified.
   */
  public void launchRegistration(final Context context) {
    loggedIn = true;
    verified = false;

    final GuestCallbackData data = new GuestCallbackData(false);
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.onRegistered(data);
    }
    reportLogin();
  }

  public void launchVerification(final Context context) {
    verified = true;
    finishFlow();
  }

  private void logIn() {
    loggedIn = true;
    verified = true;

    reportLogin();
  }

  private void reportLogin() {
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.onLogin();
    }
    finishFlow();
  }

  private void finishFlow() {
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.onLoginFlowFinished();
    }
  }
}
