/*
 * Opens a URL in a WebViewFragment inside the modal layout, using the page title as the activity
 * title. open() packs the URL and title into the intent, and onCreate reads them back.
 */
package tv.telescope.americanidol.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.abcdigital.abc.americanidol.R;

/**
 * A web page shown as a modal overlay.
 */
public class WebViewModalActivity extends ModalActivity {
  /**
   * Keys are prefixed with the class's simple name, giving WebViewModalActivity.args.URL.
   */
  public static final String EXTRA_URL =
      WebViewModalActivity.class.getSimpleName() + ".args.URL";
  public static final String EXTRA_TITLE =
      WebViewModalActivity.class.getSimpleName() + ".args.TITLE";

  public static void open(final AppCompatActivity activity, final String url, final String title) {
    final Intent intent = new Intent(activity, WebViewModalActivity.class);

    intent.putExtra(EXTRA_URL, url);
    intent.putExtra(EXTRA_TITLE, title);

    // The scene transition has no shared element.
    ContextCompat.startActivity(activity,
        intent,
        ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    final String title = getIntent().getStringExtra(EXTRA_TITLE);

    // A missing title gets the empty-title string.
    setTitle(title != null ? title : "");

    super.onCreate(savedInstanceState);

    final Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);

    // After recreation the fragment manager restores the old fragment, so a new one is added only
    // on first creation. Otherwise the restored fragment would be replaced and the page reloaded.
    if (content == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.content, WebViewFragment.newInstance(getIntent().getStringExtra(EXTRA_URL)))
          .commit();
    }
  }
}
