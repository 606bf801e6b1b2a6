/*
 * Decides from the UI mode service whether the app is running on a television.
 */
package util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public final class DeviceUtils {
  private DeviceUtils() {
  }

  /**
   * True when the device reports a television UI mode.
   */
  public static boolean isTv(final Context context) {
    final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
    // getSystemService can return null, in which case the device is treated as not a TV.
    return uiModeManager != null
        && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
  }
}
