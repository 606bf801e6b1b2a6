/*
 * Base for the activities here: it gets the Firebase Analytics instance on creation and pauses and
 * resumes Adobe Mobile lifecycle data collection along with the activity.
 */
package tv.telescope.americanidol.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.adobe.mobile.Config;
import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class BaseActivity extends AppCompatActivity {
  /**
   * Analytics object
   */
  protected FirebaseAnalytics firebaseAnalytics;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    firebaseAnalytics = FirebaseAnalytics.getInstance(this);
  }

  @Override
  protected void onPause() {
    // Collection stops before super.onPause and restarts after super.onResume, so it covers only
    // the span in which the activity is in the foreground.
    Config.pauseCollectingLifecycleData();

    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    Config.collectLifecycleData(this);
  }
}
