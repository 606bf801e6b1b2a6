/*
 * Sends analytics actions through Adobe Mobile's Analytics.trackAction. Each action carries a
 * context map with the shared static login state and, when one is given, a section.
 * updateLoginState changes that state for every action sent after it, and the fixed login and
 * registration methods send no section.
 */
package analytics;

import com.adobe.mobile.Analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics actions, reported through Adobe Mobile. Each action carries the current
 * login state.
 */
public final class PlayerActions {
  private static final String KEY_SECTION = "section";
  private static final String KEY_LOGIN_STATE = "login_state";

  /**
   * Starts as logged_out and stays so until updateLoginState(true) is called.
   */
  private static String loginState = "logged_out";

  private PlayerActions() {
  }

  public static void updateLoginState(final boolean loggedIn) {
    loginState = loggedIn ? "logged_in" : "logged_out";
  }

  public static void trackLoginStart() {
    trackAction("ONEID_LOGIN_START", null);
  }

  public static void trackLogin() {
    trackAction("ONEID_LOGIN_COMPLETE", null);
  }

  public static void trackLogout() {
    trackAction("ONEID_LOGOUT", null);
  }

  public static void trackRegistrationStart() {
    trackAction("ONEID_REGISTRATION_START", null);
  }

  public static void trackRegistration() {
    trackAction("ONEID_REGISTRATION_COMPLETE", null);
  }

  public static void trackAction(final String action, final String section) {
    final Map<String, Object> data = new HashMap<>();

    data.put(KEY_LOGIN_STATE, loginState);

    // A null section leaves the key out of the map rather than sending a null value.
    if (section != null) {
      data.put(KEY_SECTION, section);
    }

    Analytics.trackAction(action, data);
  }
}
