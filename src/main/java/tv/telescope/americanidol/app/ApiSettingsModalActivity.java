/*
 * Hosts the API settings screen in the shared modal shell, adding its fragment only on first
 * creation and closing through the exit transition on back.
 */
package tv.telescope.americanidol.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.abcdigital.abc.americanidol.R;

public class ApiSettingsModalActivity extends ModalActivity {
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A restored activity gets its fragment back in R.id.content, so one is added only when none
    // exists.
    final Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);

    if (content == null) {
      getSupportFragmentManager().beginTransaction().replace(R.id.content, ApiSettingsFragment.newInstance(null)).commit();
    }
  }

  @Override
  public void onBackPressed() {
    supportFinishAfterTransition();
  }
}
